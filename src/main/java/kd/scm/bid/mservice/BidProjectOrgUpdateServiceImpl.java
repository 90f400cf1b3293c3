/*
 * Fills in a missing submitter and submit time on bid projects, copying them from each project's
 * modifier and modify time during an upgrade. The upgrade hook loads bid_project bills through the
 * business-data layer and builds a map from project id to the modifier id and modify time, both
 * kept as strings. It then turns each complete pair into one parameter row and runs a single
 * batched SQL update against the scm route.
 */
package kd.scm.bid.mservice;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据升级：招标项目数据迁移
 * 招标项目单据的提交人与提交时间取自修改人与修改时间
 */
public class BidProjectOrgUpdateServiceImpl implements BidProjectUpdateService, IUpgradeService
{
    /**
     * The where clause matches only rows whose submitter is still 0 and whose submit time is still
     * null, so rows that are already filled are left alone and a second run changes nothing
     * further.
     */
    private static final String UPDATE_SQL =
            "update t_bid_project_a set fsubmittor = ? ,fsubmittime = ? where fid= ? and fsubmittor = 0 and fsubmittime is null";


    /**
     * Copies each project's modifier and modify time into submitter and submit time for bills in
     * states B, I, C and X. An exception is logged and returned as the result's error info, unmarked
     * as successful.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
    {
        UpgradeResult result =new UpgradeResult();
        try {
            long start = System.currentTimeMillis();
            BizLog.log("hyl start invitation Upgrade  ");
            //需要更新的单据状态
            Set<Character> billStatus = new HashSet<Character>();
            billStatus.add('B');
            billStatus.add('I');
            billStatus.add('C');
            billStatus.add('X');
            // Only id, modifier and modify time are loaded; the modifier comes back as a
            // referenced object, and its id is read below.
            DynamicObject[] objects = BusinessDataServiceHelper.load("bid_project",
                    "id,modifier,modifytime",
                    new QFilter[] { 
                    		new QFilter("billstatus", "in", billStatus) 
                    });
            //存放单据主键 -> 修改人，修改时间
            Map<Long, List<String>> projectMap = new HashMap<>(16);
            for (DynamicObject object : objects) {
                ArrayList<String> list = new ArrayList<>();
                // A missing modifier or modify time is stored as a single space, and such projects
                // are skipped below.
                list.add(0,object.getDynamicObject("modifier")==null?" ":object.getDynamicObject("modifier").getString("id"));
                list.add(1,object.getString("modifytime")==null?" ":object.getString("modifytime"));
                projectMap.put(object.getLong("id"), list);
            }
            if (CollectionUtils.isEmpty(projectMap)) {
                result.setLog("invitation data not exist");
                result.setSuccess(true);
                return result;
            }
            List<Object[]> paramsList = new ArrayList<>(16);
            for (Map.Entry<Long, List<String>> projectData : projectMap.entrySet()) {
                // List.contains compares whole elements, so this drops only pairs that hold the
                // exact single-space placeholder, not a modify time whose text has a space between
                // date and time.
                if (projectData.getValue() != null && !projectData.getValue().contains(" ")) {
                    List<String> value = projectData.getValue();
                    // Timestamp.valueOf needs the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any
                    // other modify-time text throws IllegalArgumentException, which the catch
                    // below reports before the batch update runs, so no row is updated.
                    Object[] paramArr = {Long.valueOf(value.get(0)), Timestamp.valueOf(value.get(1)), projectData.getKey()};
                    BizLog.log("hyl paramArr :"+ Arrays.toString(paramArr));
                    paramsList.add(paramArr);
                }
            }
            BizLog.log("hyl size :"+paramsList.size());
            // One batched statement, with parameters in UPDATE_SQL's order: submitter id, submit
            // time, project id.
            int[] updateResults = DB.executeBatch(DBRoute.of("scm"), UPDATE_SQL, paramsList);
            BizLog.log("hyl i :"+ Arrays.toString(updateResults));
            long time = System.currentTimeMillis() - start;
            BizLog.log("end hao shi ms: " + time);
            BizLog.log("hyl : "+time);
            result.setLog("success");
            result.setSuccess(true);
            BizLog.log("success！");
        }
        catch (Exception e) {
            BizLog.log(e.getMessage());
            result.setErrorInfo(e.getMessage());
        }
        return result;
    }

}
