/*
 * Upgrade step that rewrites every bid announcement in one pass. It loads all records, sets each
 * bill number to the creation time in epoch milliseconds, and maps bill status "A" to publish
 * status "N". Any other status becomes publish status "L" with bill status "C", and all records
 * are then saved together. With no records it reports success; an exception is only logged, and
 * the result is returned without setSuccess being called.
 */
package kd.scm.bid.mservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BidAnnouncementUpdateServiceImpl implements BidAnnouncementUpdateService, IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            long start = System.currentTimeMillis();
            BizLog.log("start announcement Upgrade  ");
            //获取公告数据
            DynamicObject[] announcementList = BusinessDataServiceHelper.load("bid_announcement",
                    "publishstatus,billstatus,billno,createtime", new QFilter[0]);
            if(announcementList == null || announcementList.length == 0){
                result.setLog("announcement data not exist");
                result.setSuccess(true);
                return result;
            }

            //遍历数据更新单据编号及发布状态
            Arrays.stream(announcementList).forEach((item) -> {
                String billstatus = item.getString("billstatus");
                // Example: a record created 1,700 ms after the epoch gets bill number "1700";
                // records created in the same millisecond get equal numbers.
                Long createtime =  item.getDate("createtime").getTime();
                item.set("billno",createtime.toString());
                if (billstatus.equals("A")){//暂存->未发布
                    item.set("publishstatus","N");
                }else{// 其他：已提交-》已发布
                    item.set("publishstatus","L");
                    item.set("billstatus","C");
                }
            });

            // There is a single save after the loop, so an exception while mapping any item means
            // nothing is written.
            SaveServiceHelper.save(announcementList);
            long time = System.currentTimeMillis() - start;
            BizLog.log("end hao shi ms: " + time);
            result.setLog("success");
            result.setSuccess(true);
            BizLog.log("success！");
            return result;
        } catch (Exception e) {
            BizLog.log(e.getMessage());
            return result;
        }
    }
}
