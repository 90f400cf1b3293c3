/*
 * An upgrade hook that migrates historical bid-publish business-partner data by handing all the
 * work to PublicHistoryDataDeal.updateData, with localized log messages before and after. On
 * success the result is marked successful with the log "success".
 */
package kd.scm.bid.mservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.BizLog;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.bid.business.schedule.PublicHistoryDataDeal;

/**
 * 数据升级：发标商务伙伴历史数据迁移
 */
public class BidPublicPartnerUpdateServiceImpl implements BidPublicPartnerUpdateService, IUpgradeService
{

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
    {
        UpgradeResult result =new UpgradeResult();
        try
        {
            BizLog.log(ResManager.loadKDString("开始处理发标商务伙伴用户历史数据！", "PublicHistoryDataDeal_0", "scm-bid-business", new Object[0]));
            // 更新历史数据中的发标商务伙伴
            PublicHistoryDataDeal publicHistoryDataDeal = new PublicHistoryDataDeal();
            publicHistoryDataDeal.updateData();
            BizLog.log(ResManager.loadKDString("处理发标商务伙伴用户历史数据结束！", "PublicHistoryDataDeal_1", "scm-bid-business", new Object[0]));
            result.setLog("success");
            result.setSuccess(true);
            BizLog.log("success！");
        }
        catch (Exception e) {
            // The exception is only logged, and the returned result is left as constructed, with
            // no success flag, log or error info.
            BizLog.log(e.getMessage());
        }

        return result;
    }
}
