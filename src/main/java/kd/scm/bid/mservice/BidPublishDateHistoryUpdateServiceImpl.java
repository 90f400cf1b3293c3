/*
 * Rewrites historical bid-publish data during an upgrade. It copies two project dates and the open
 * type down to each project's publish rows, moves six plan and actual dates on every publish to
 * end of day, and gives each publish not in status X a Chinese round label.
 * beforeExecuteSqlWithResult runs four private steps in a fixed order. Each step reads with raw
 * SQL on the scm route or through the business-data layer, then writes with a batched SQL update
 * or a business save. The steps share only the info buffer, where each appends progress markers
 * and counts that become the upgrade log.
 */
package kd.scm.bid.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.util.DateUtils;

/**
 * 数据升级：发标单日期、开标方式及发标轮次历史数据更新
 */
public class BidPublishDateHistoryUpdateServiceImpl implements 
BidPublishDateHistoryUpdateService, IUpgradeService {
	/**
	 * Joins the project header with its extension table on the shared FID, giving id, answer
	 * completion date and business talk date in that column order.
	 */
	private static final String PROJECT_QUERY_SQL =
			"SELECT T1.FID, T1.FANSWERCOMPLETE,T2.FBIDBUSTALKDATE FROM "
			+ "T_BID_PROJECT T1 INNER JOIN T_BID_PROJECT_A T2 ON "
			+ "T1.FID = T2.FID";
	/**
	 * Keyed by project id, so one parameter row updates every publish that belongs to that
	 * project.
	 */
	private static final String PUBLISH_UPDATE_SQL = 
			"UPDATE T_BID_BIDPUBLISH SET FANSWERINGENDTIME = ? "
			+ ",FBIDBUSTALKDATE = ? WHERE FBIDPROJECTID = ? ";
	/**
	 * Keyed by the publish's own id, unlike the other two updates, because each publish gets its
	 * own round label.
	 */
	private static final String PUBLISH_TIMES_SQL = 
			"UPDATE T_BID_BIDPUBLISH SET FPUBLISHTIMES = ? WHERE FID= ? ";
	
	private static final String PROJECT_A_QUERY_SQL =
			"SELECT FID, FBIDOPENTYPE FROM T_BID_PROJECT_A";
	private static final String PUBLISH_OPENTYPE_UPDATE_SQL = 
			"UPDATE T_BID_BIDPUBLISH SET FBIDOPENTYPE = ?  WHERE FBIDPROJECTID = ? ";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result =new UpgradeResult();
		try{
			StringBuilder info = new StringBuilder();
			info.append("date update start 202209999");
			BizLog.log("ri zhi 2022099999");
			// An exception in any step skips the steps after it; the catch marks the result
			// unsuccessful and puts the exception text in its log.
			publishDateUpdate(info);
			publishOpenTypeUpdate(info);
			publishPlanDateUpdate(info);
			publishTimesUpdate(info);
			result.setLog(info.toString());
			result.setSuccess(true);
		} catch (Exception e) {
			result.setLog("geng xin yi chang : "+e);
			result.setSuccess(false);
			BizLog.log(e.getMessage());
		}
		return result;
	}

	private void publishDateUpdate(StringBuilder info) {
		// The result-set handler fills this map, declared outside the lambda, and returns it, so
		// projectDateMap is this same map.
		Map<Long, List<Date>> ret = new HashMap<>(16);
		info.append("date update start 20220914");
		BizLog.log("ri zhi 20220914");
		Map<Long, List<Date>> projectDateMap = 
				DB.query(DBRoute.of("scm"),
				PROJECT_QUERY_SQL,
				new Object[0], rs ->{
				while(rs.next()){
					ArrayList<Date> list = new ArrayList<>();
					// Column positions follow PROJECT_QUERY_SQL's select list: 2 is
					// FANSWERCOMPLETE and 3 is FBIDBUSTALKDATE. A SQL null comes back as a null
					// Date.
					list.add(0, rs.getDate(2));
					list.add(1, rs.getDate(3));
					ret.put(rs.getLong(1), list);
					}
					return ret;
					});
		info.append("date update start 202209142");
		BizLog.log("ri zhi 202209142");
		if(CollectionUtils.isEmpty(projectDateMap)){
			info.append("t_bid_project data not exist \n");
			BizLog.log("ri zhi 202209149");
			return;
		}
		info.append("date update start 202209143");
		BizLog.log("ri zhi 202209143");
		List<Object[]> paramsList = new ArrayList<>(16);
		for(Map.Entry<Long, List<Date>> projectDateData : projectDateMap.entrySet()){	
			if (projectDateData.getValue() != null) {	
				List<Date> value =projectDateData.getValue();
				Date answerComplete = value.get(0);
				Date bidBustalkDate = value.get(1);
				if(answerComplete != null){
					// DateUtils.endOfDay is applied only to non-null dates; a null date is written
					// to the publish as null.
					answerComplete= DateUtils.endOfDay(answerComplete);
				}
				if(bidBustalkDate != null){
					bidBustalkDate= DateUtils.endOfDay(bidBustalkDate);
				}
				// Parameter order matches PUBLISH_UPDATE_SQL: answering end time, business talk
				// date, project id.
				Object[] paramArr = {answerComplete, bidBustalkDate, projectDateData.getKey()};
				paramsList.add(paramArr);
			}
		}
		BizLog.log("ri zhi 202209144");
		// Every map value is a non-null list, so paramsList has one row per map entry and is
		// non-empty here, and get(0) exists. Only the first row is logged, as a sample.
		info.append("date update start FANSWERCOMPLETE")
		.append(paramsList.get(0)[0])
		.append(" FBIDBUSTALKDATE ")
		.append(paramsList.get(0)[1])
		.append(" FBIDPROJECTID ")
		.append(paramsList.get(0)[2]);
		int[] updateResults = DB.executeBatch(DBRoute.of("scm"), PUBLISH_UPDATE_SQL, paramsList);
		info.append("date update end");
		BizLog.log("ri zhi 202209145");
		// Appends the number of statements in the batch, one per project, not the number of
		// publish rows changed.
		info.append(updateResults.length);
	}
	
	/**
	 * Copies FBIDOPENTYPE from every project extension row to all publishes of that project, null
	 * open types included. The one-element list follows the same map shape used in
	 * publishDateUpdate.
	 */
	private void publishOpenTypeUpdate(StringBuilder info) {
		Map<Long, List<String>> ret = new HashMap<>(16);
		Map<Long, List<String>> projectOpenTypeMap = 
				DB.query(DBRoute.of("scm"),
				PROJECT_A_QUERY_SQL,
				new Object[0], rs ->{
				while(rs.next()){
					ArrayList<String> list = new ArrayList<>();
					list.add(0, rs.getString(2));
					ret.put(rs.getLong(1), list);
					}
					return ret;
					});
		if(CollectionUtils.isEmpty(projectOpenTypeMap)){
			info.append("t_bid_project_a data not exist \n");
			BizLog.log("ri zhi de 20221201");
			return;
		}
		info.append("date update start 20221201");
		BizLog.log("ri zhi 20221201");
		List<Object[]> paramsList = new ArrayList<>(16);
		for(Map.Entry<Long, List<String>> projectOpenTypeData : projectOpenTypeMap.entrySet()){
			if (projectOpenTypeData.getValue() != null) {	
				List<String> value =projectOpenTypeData.getValue();
				Object[] paramArr = {value.get(0), projectOpenTypeData.getKey()};
				paramsList.add(paramArr);
			}
		}
		BizLog.log("ri zhi end 20221201");
		int[] updateResults = DB.executeBatch(DBRoute.of("scm"), PUBLISH_OPENTYPE_UPDATE_SQL, paramsList);
		info.append("date update end 20221201");
		BizLog.log("ri zhi 20221201 end");
		info.append(updateResults.length);
	}
	
	/**
	 * Loads every publish with a nonzero id and moves each of the six plan and actual dates that
	 * is set to end of day. All of them are then saved through SaveServiceHelper rather than raw
	 * SQL; null dates stay null.
	 */
	private void publishPlanDateUpdate(StringBuilder info) {

		DynamicObject[] publishs = BusinessDataServiceHelper.load(
				"bid_bidpublish",
				"planbidpublishdate1,"
				+ "probidpublishdate,"
				+ "planbidevaluationdate,"
				+ "probidevaluationdate,"
				+ "planbiddecisiondate,"
				+ "probiddecisiondate",
				new QFilter[] { 
						new QFilter("id", "!=", 0L)
				});
		// The info buffer is written here only when there is nothing to save.
		if(publishs.length == 0){
			info.append("t_bid_publish data not exist \n");
			return;
		}
		for(DynamicObject publish :publishs){
			Date planBidpublishDate1 = publish.getDate("planbidpublishdate1");
			if (planBidpublishDate1 != null) {
				publish.set("planbidpublishdate1", DateUtils.endOfDay(planBidpublishDate1));
			}
			Date proBidpublishDate = publish.getDate("probidpublishdate");
			if (proBidpublishDate != null) {
				publish.set("probidpublishdate", DateUtils.endOfDay(proBidpublishDate));
			}
			Date planBidEvaluationDate = publish.getDate("planbidevaluationdate");
			if (planBidEvaluationDate != null) {
				publish.set("planbidevaluationdate", DateUtils.endOfDay(planBidEvaluationDate));
			}
			Date proBidEvaluationDate = publish.getDate("probidevaluationdate");
			if (proBidEvaluationDate != null) {
				publish.set("probidevaluationdate", DateUtils.endOfDay(proBidEvaluationDate));
			}
			Date planBidDecisionDate = publish.getDate("planbiddecisiondate");
			if (planBidDecisionDate != null) {
				publish.set("planbiddecisiondate", DateUtils.endOfDay(planBidDecisionDate));
			}
			Date proBidDecisionDate = publish.getDate("probiddecisiondate");
			if (proBidDecisionDate != null) {
				publish.set("probiddecisiondate", DateUtils.endOfDay(proBidDecisionDate));
			}
		}
		SaveServiceHelper.save(publishs);
	}
	
	/**
	 * Labels each publish not in status X with its round within its project. For a publish in
	 * status P, the round is the count of publishes on the same project in status P, J or X; for
	 * any other status, it is the count of all publishes on that project. Both counts include the
	 * publish itself when it has a project. Example: a project with publishes in C, P and X gives
	 * the C publish 3, so 第三轮发标, and the P publish 2, so 第二轮发标.
	 */
	private void publishTimesUpdate(StringBuilder info) {

		// The counts are taken over this full list, status X included; publishNotCans below only
		// picks which publishes get a label.
		DynamicObject[] publishs = BusinessDataServiceHelper.load(
				"bid_bidpublish",
				"id,billstatus,rounds,listrounds,bidproject",
				new QFilter[] { 
						new QFilter("id", "!=", 0L)
				});
		DynamicObject[] publishNotCans = BusinessDataServiceHelper.load(
				"bid_bidpublish",
				"id,billstatus,rounds,listrounds,bidproject",
				new QFilter[] { 
						new QFilter("billstatus", "!=", "X")
				});
		info.append("date update start 202209144");
		BizLog.log("ri zhi 202209146");
		if(publishNotCans == null || publishNotCans.length == 0) {
			info.append("t_bid_publish publishTimes data not exist \n");
			BizLog.log("ri zhi 202209148");
			return;
		}
		info.append("date update start 202209145");
		BizLog.log("ri zhi 202209147");
		List<Object[]> paramsList = new ArrayList<>(16);
		for(DynamicObject publishNotCan :publishNotCans){
			String billStatus = publishNotCan.getString("billstatus");
			Long projectId = 0L;
			if(publishNotCan.getDynamicObject("bidproject") != null) {
				projectId = publishNotCan.getDynamicObject("bidproject").getLong("id");
			}
			int index = 0;
			if(!StringUtils.isEmpty(billStatus)&&billStatus.equals("P")) {
				for(DynamicObject publish :publishs){
					// The outer default is 0 and the inner default is 1, so a publish without a
					// project matches only publishes whose project id is 0. Two publishes that
					// both lack a project never count each other.
					Long project = 1L;
					if(publish.getDynamicObject("bidproject") != null) {
						project = publish.getDynamicObject("bidproject").getLong("id");
					}
					String tempBillStatus = publish.getString("billstatus");
					if(!StringUtils.isEmpty(tempBillStatus)&&(tempBillStatus.equals("P")||
							tempBillStatus.equals("J")||tempBillStatus.equals("X"))&&
							projectId.compareTo(project) == 0) {		
						index++;
					}
				}
			}else {
				for(DynamicObject publish :publishs){
					Long project = 1L;
					if(publish.getDynamicObject("bidproject") != null) {
						project = publish.getDynamicObject("bidproject").getLong("id");
					}
					if(projectId.compareTo(project) == 0) {
						index++;
					}
				}
			}
			// The localized pattern takes the round as a Chinese numeral from toChinese. index is
			// a non-negative int, so its decimal text holds only digits.
			Object[] paramArr = {String.format(ResManager.loadKDString("第%s轮发标",
					"BidPublishDateHistoryUpdateServiceImpl_16", "scm-bid-mservice", new Object[0]), 
					toChinese(index+"")),
					publishNotCan.getPkValue()};
			paramsList.add(paramArr);
		}
		BizLog.log("ri zhi 2022091410");
		// publishNotCans is non-empty here and each publish adds one row, so get(0) exists; only
		// that first row is logged.
		info.append("times update start times ")
		.append(paramsList.get(0)[0])
		.append(" FID")
		.append(paramsList.get(0)[1]);
		int[] updateResults = DB.executeBatch(DBRoute.of("scm"), PUBLISH_TIMES_SQL, paramsList);
		info.append("times update end");
		BizLog.log("ri zhi 2022091411");
		info.append(updateResults.length);
	}
	
    /**
     * Converts a string of decimal digits to Chinese numerals, digit by digit, with a place unit
     * after every nonzero digit except the last. The units array runs upward from tens, so it
     * covers at most 12 digits. Zeros get no unit and are not merged, and trailing zeros are
     * dropped, so 10 gives 一十 and 101 gives 一百零一.
     */
    private static String toChinese(String str) {
        String[] digits = {ResManager.loadKDString("零", 
        		"BidPublishDateHistoryUpdateServiceImpl_1", "scm-bid-mservice", new Object[0]),
        		ResManager.loadKDString("一", 
        		"BidPublishDateHistoryUpdateServiceImpl_2", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("二", 
        		"BidPublishDateHistoryUpdateServiceImpl_3", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("三", 
        		"BidPublishDateHistoryUpdateServiceImpl_4", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("四", 
        		"BidPublishDateHistoryUpdateServiceImpl_5", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("五", 
        		"BidPublishDateHistoryUpdateServiceImpl_6", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("六", 
        		"BidPublishDateHistoryUpdateServiceImpl_7", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("七", 
        		"BidPublishDateHistoryUpdateServiceImpl_8", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("八", 
        		"BidPublishDateHistoryUpdateServiceImpl_9", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("九", 
        		"BidPublishDateHistoryUpdateServiceImpl_10", "scm-bid-mservice", new Object[0])};
        String[] units = {ResManager.loadKDString("十", 
                		"BidPublishDateHistoryUpdateServiceImpl_11", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("百", 
                		"BidPublishDateHistoryUpdateServiceImpl_12", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("千", 
                		"BidPublishDateHistoryUpdateServiceImpl_13", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("万", 
                		"BidPublishDateHistoryUpdateServiceImpl_14", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("十", 
                		"BidPublishDateHistoryUpdateServiceImpl_11", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("百", 
                		"BidPublishDateHistoryUpdateServiceImpl_12", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("千", 
                		"BidPublishDateHistoryUpdateServiceImpl_13", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("亿", 
                		"BidPublishDateHistoryUpdateServiceImpl_15", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("十", 
                		"BidPublishDateHistoryUpdateServiceImpl_11", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("百", 
                		"BidPublishDateHistoryUpdateServiceImpl_12", "scm-bid-mservice", new Object[0]),
						ResManager.loadKDString("千", 
                		"BidPublishDateHistoryUpdateServiceImpl_13", "scm-bid-mservice", new Object[0])};

        StringBuilder sb = new StringBuilder();
        // n is the digit count. The digit at index i has n-1-i digits after it, and units starts
        // at tens, so its unit is units[(n - 2) - i].
        int n = str.length();
        for (int i = 0; i < n; i++) {
            int num = str.charAt(i) - '0';
            if (i != n - 1 && num != 0) {
                // Example 25: i=0 appends 二 plus units[0], 十. The last digit, 5, then falls to the
                // branch below and appends 五, giving 二十五.
                sb.append(digits[num]).append(units[(n - 2) - i]);
            } else if (n == 1 || !str.substring(i).matches("0+")) {
                sb.append(digits[num]);
            }
        }
        return sb.toString();
    }

}
