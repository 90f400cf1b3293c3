/*
 * Upgrade step that runs two repairs in order inside one try. updateOpenRounds rewrites the round
 * label of unfinished bid openings from counts of finished ones. updateBidProjectName then copies
 * each bid project's zh_CN name into three bid tables and their locale tables. If the first repair
 * throws, the second does not run; the exception's message and first stack frame are logged and
 * success stays unset.
 */
package kd.scm.bid.mservice;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;

public class BidBackBidUpdateServiceImpl implements BidBackBidUpdateService, IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        try {
            updateOpenRounds();
            updateBidProjectName();
            BizLog.log("BidBackBidUpdateServiceImpl ：success！");
            upgradeResult.setSuccess(true);
        } catch (Exception e) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null && stackTrace.length > 0) {
                BizLog.log(stackTrace[0].getClassName() + stackTrace[0].getMethodName() + stackTrace[0].getLineNumber());
            }
            BizLog.log(e.getMessage());
        }
        return upgradeResult;
    }

    /**
     * 修复历史未结束的开标轮次未更新
     */
    public void updateOpenRounds() {
        // 未结束开标
        DynamicObject[] bidOpens = BusinessDataServiceHelper.load("bid_bidopen", "rounds,listrounds,bidproject,opentype", new QFilter[]{new QFilter("id", "!=", 0L), new QFilter("billstatus", "!=", "XX")});
        // With nothing to relabel, the history table is not even read.
        if (bidOpens == null || bidOpens.length == 0) {
            return;
        }

        // 已结束开标
        DynamicObject[] bidOpenHistories = BusinessDataServiceHelper.load("bid_bidopen_history", "rounds,listrounds,bidproject,opentype", new QFilter[]{new QFilter("id", "!=", 0L), new QFilter("billstatus", "=", "XX")});
        // Counts finished openings per key, starting at one: computeIfAbsent seeds 1 and the
        // increment stores 2, so a key with n history records maps to n+1, the next round number.
        // Keys can be null, and the HashMap keeps all of those in one shared entry.
        Map<String, Integer> openHistoryMap = new HashMap<>(16);
        for (DynamicObject openHistory : bidOpenHistories) {
            String k = getKey(openHistory);
            int rounds = openHistoryMap.computeIfAbsent(k, (key) -> 1);
            ++rounds;
            openHistoryMap.put(k, rounds);
        }

        for (DynamicObject bidOpen : bidOpens) {
            String k = getKey(bidOpen);
            Integer rounds = openHistoryMap.get(k);
            // No finished opening shares the key, so this is round one; with two finished openings
            // the map holds 3, and "3" is passed through toChinese for the label.
            if (rounds == null) {
                bidOpen.set("listrounds", String.format(ResManager.loadKDString("第%s轮开标", "BidBackBidUpdateServiceImpl_0", "scm-bid-mservice", new Object[0]), BidOpenServiceImpl.toChinese("1")));
            } else {
                bidOpen.set("listrounds", String.format(ResManager.loadKDString("第%s轮开标", "BidBackBidUpdateServiceImpl_0", "scm-bid-mservice", new Object[0]), BidOpenServiceImpl.toChinese(String.valueOf(rounds))));
            }
        }
        // Only listrounds was changed on the loaded records.
        SaveServiceHelper.save(bidOpens);
    }

    protected void updateBidProjectName() {
        //开标签到 开标评标的在线应答的单据可以修改
        String[] tableNames = {"t_bid_bidopen", "t_bid_bidevaluation", "t_bid_onlinebideval"};
        for (String tableName : tableNames) {
            updateName(tableName);
        }
    }

    public void updateName(String tableName) {
        // Maps each record id to its project's zh_CN name; the left join keeps records with no
        // matching name, giving them a null name.
        String sql = "select t1.fid as id,t2.fname as bidprojectname from " + tableName + " t1 left join t_bid_project_l t2 on t1.fbidprojectid = t2.fid and t2.flocaleid = 'zh_CN'";
        Map<Object, String> projectNameMap = DB.query(DBRoute.of("scm"), sql, rs -> {
            Map<Object, String> resultMap = new HashMap<>(16);
            while (rs.next()) {
                long id = rs.getLong("id");
                String bidprojectname = rs.getString("bidprojectname");
                resultMap.put(id, bidprojectname);
            }
            return resultMap;
        });

        if (projectNameMap == null || projectNameMap.isEmpty()) {
            return;
        }

        // A record's zh_CN locale row gets the name, and is inserted only where it is missing, so
        // reruns add no duplicate locale rows.
        final String insertSql = "insert into " + tableName + "_l(fpkid,fid,flocaleid,fbidprojectname)values(?,?,'zh_CN',?)";
        final String localeSql = "select fid from " + tableName + "_l where fid = ? and flocaleid = 'zh_CN'";
        final String updateLocaleSql = "update " + tableName + "_l set fbidprojectname = ? where fid = ? and flocaleid = 'zh_CN'";
        // For each record, an existing zh_CN locale row is updated in place; otherwise a new row
        // is inserted with a fresh Uuid16 primary key.
        projectNameMap.forEach((key, value) -> {
            if (DB.query(DBRoute.of("scm"), localeSql, new Object[]{key}, ResultSet::next)) {
                DB.execute(DBRoute.of("scm"), updateLocaleSql, new Object[]{value, key});
                return;
            }
            String pkid = Uuid16.create().toString();
            DB.execute(DBRoute.of("scm"), insertSql, new Object[]{pkid, key, value});
        });

        // The main table's name column is set from the same map after the locale rows. The table
        // name is spliced into the SQL text, and updateBidProjectName passes only three fixed
        // names.
        final String updateSql = "update " + tableName + " set fbidprojectname = ? where fid = ?";
        projectNameMap.forEach((key, value) -> {
            DB.execute(DBRoute.of("scm"), updateSql, new Object[]{value, key});
        });
    }

    /**
     * Builds the grouping key as the project primary key followed directly by the open type, e.g.
     * project 5001 with type "1" gives "50011"; returns null if either is missing.
     */
    protected String getKey(DynamicObject bidOpen) {
        DynamicObject bidproject = bidOpen.getDynamicObject("bidproject");
        if (bidproject == null) {
            return null;
        }

        // 开标类型
        String opentype = bidOpen.getString("opentype");
        if (opentype == null) {
            return null;
        }

        return bidproject.getPkValue() + opentype;
    }

}
