/*
 * Upgrade step that links adjustment records to bid projects by name. It reads every project whose
 * bill status is not 'X' and whose name matches some zh_CN adjustment record name. It then
 * batch-sets fprojectid on adjustment records with that name. The log gets the statement count, or
 * a note when nothing matched; an exception sets success false.
 */
package kd.scm.bid.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class BidProjectAdjustmentHistoryUpdateServiceImpl implements BidProjectAdjustmentHistoryUpdateService,IUpgradeService {

    private static final String querySql = "select fid,fname from t_bid_project where fname in (select fname from t_bid_adjustmentrecord_l where flocaleid = 'zh_CN' ) " +
            "and t_bid_project.fbillstatus != 'X' ";
    private static final String updateSql = "update t_bid_adjustmentrecord set fprojectid = ? where fname = ?";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder sb = new StringBuilder();
        try {
            updateBidProjectAdjust(sb);
            result.setLog(sb.toString());
            result.setSuccess(true);
        }
        catch (Exception e) {
            result.setLog("geng xin yi chang : " + e);
            result.setSuccess(false);
        }
        return result;
    }

    public void updateBidProjectAdjust(StringBuilder sb){
        Map<Long,String> ret = new HashMap<Long,String>(16);
        Map<Long,String>  adjustmentMap = DB.query(DBRoute.of("scm"), querySql, new Object[0], (rs) -> {
            while (rs.next()){
                // The key is the project fid and the value its name; a null name becomes a single
                // space. If two projects share a name, both updates run and the one applied last
                // sets the id.
                ret.put(rs.getLong(1),rs.getString(2)==null?" ":rs.getString(2));
            }
            return ret;
        });

        if (CollectionUtils.isEmpty(adjustmentMap)){
            sb.append("query data not exist \n");
            return;
        }

        List<Object[]> paramsList = new ArrayList<Object[]>(16);
        for (Map.Entry<Long, String> projectData : adjustmentMap.entrySet()) {
            if (projectData.getValue() != null){
                // Parameter order follows updateSql: project id, then name.
                Object[] paramArr = {projectData.getKey(),projectData.getValue()};
                paramsList.add(paramArr);
            }

        }
        int[] updateResults = DB.executeBatch(DBRoute.of("scm"), updateSql, paramsList);
        // Appends the number of statements run, not the rows changed.
        sb.append(updateResults.length);
    }
}
