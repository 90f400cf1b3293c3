/*
 * Upgrade step that backfills payment and refund records from published pay-list rows, first for
 * app "bid" and then for "rebm", each in its own try. updateMethod loads rows with status "2" or
 * "3" and skips any already linked under combo type "01" or "02". It builds the rest through
 * makeNewDataByPay or makeNewDataByRefund, which fill basic fields, section and supplier entries
 * and audit fields, then save a link record at once. The built records themselves are saved in
 * batches of 100. A failing row is logged and skipped; a failing app leaves its message in the
 * result's error info.
 */
package kd.scm.bid.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.RespBusiness;

public class BidPayHistoryDataUpdateServiceImple implements BidPayHistoryDataUpdateService,IUpgradeService {

	/**
	 * Route used only by the raw query in checkHasRecord.
	 */
	private static DBRoute DBROUTE = DBRoute.of("scm");
	
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		List<String> appIds = new ArrayList<String>(2);
		appIds.add("bid");
		appIds.add("rebm");
		// Each app runs on its own, so a failure in bid still lets rebm run; success is set only
		// when neither app threw.
		for(String appId : appIds) {
			try {
				String tableFlag = appId+"_pay_list";
				updateMethod(tableFlag, appId);
			} catch (Exception e) {
				BizLog.log("update paydata setupdate:"+e.getMessage());
				result.setErrorInfo("update paydata setupdate:"+e.getMessage());
			}
		}
		// Success holds only when no app reached the catch, since only the catch sets error info.
		result.setSuccess(result.getErrorInfo() == null);
		return result;
	}
	
	/**
	 * 更新入口
	 * @param tableFlag
	 * @param appId
	 * @throws Exception
	 */
	public void updateMethod(String tableFlag,String appId)throws Exception{
		Set<String> statusQfilter = new HashSet<String>(16);
		statusQfilter.add("2");
		statusQfilter.add("3");
		// Besides the status filter, rows must carry the table name itself as entitytypeid.
		DynamicObject[] loads = BusinessDataServiceHelper.load(tableFlag,
						 "id,bidproject,status,bidproject,type,creator",new QFilter[] {
								 new QFilter("status","in",statusQfilter),
								 new QFilter("entitytypeid","=",tableFlag)});
		// Payments and refunds go in separate lists because they are different entity types.
		List<DynamicObject> payList = new ArrayList<DynamicObject>(16);
		List<DynamicObject> refundList = new ArrayList<DynamicObject>(16);
		for(DynamicObject load : loads) {
			try {
				String status = load.getString("status");
				DynamicObject newData = null;
				// A status "2" row is built as a payment only when no "01" link exists for its id;
				// status "3" with "02" works the same way for refunds. newData stays null when
				// neither branch builds, which gives the log below.
				if(StringUtils.equals(status, "2")&&!checkHasRecord(load.getPkValue().toString(),"01")) { // 付款
					newData = makeNewDataByPay(load, appId);
					if (newData != null) {
						payList.add(newData);
						BizLog.log("update paydata,the id " + load.getPkValue() + ", has exist!");
					}
				}
				if(StringUtils.equals(status, "3")&&!checkHasRecord(load.getPkValue().toString(),"02")) { //退款
					newData = makeNewDataByRefund(load, appId);
					if (newData != null) {
						refundList.add(newData);
						BizLog.log("update paydata,the id " + load.getPkValue() + ", has exist!");
					}
				}
				if( newData == null) { //已存在
					BizLog.log("update paydata,the id " + load.getPkValue()+ ", has exist!");
				}
				// Flushing each list at 100 bounds memory. Link records were already saved inside
				// generRecordRelease, while the payment or refund record waits for this flush or
				// the one after the loop.
				if(payList.size()>=100) {
					SaveServiceHelper.save(payList.toArray(new DynamicObject[payList.size()]));
					payList.clear();
				}
				if(refundList.size()>=100) {
					SaveServiceHelper.save(refundList.toArray(new DynamicObject[refundList.size()]));
					refundList.clear();
				}
			} catch (Exception e) {
				// A row's exception is logged and the loop goes on; rows already batched stay
				// queued.
				BizLog.log("update paydata,the id " + load.getPkValue()+ ", hasexception : "+e.getMessage());
			}
		}
		// Saves whatever is left below 100 after the last row.
		if(payList.size() > 0) {
			SaveServiceHelper.save(payList.toArray(new DynamicObject[payList.size()]));
		}
		if(refundList.size()>0) {
			SaveServiceHelper.save(refundList.toArray(new DynamicObject[refundList.size()]));
		}
		
	}
	
	/**
	 * 检查是否已存在
	 * @param id
	 * @param type
	 * @return
	 */
	public boolean checkHasRecord(String id,String type) {
		// The id and type are formatted straight into the SQL, e.g. id 1001 and type "01" give
		// "fplaylistid in ( 1001 ) and fcombofield = '01'"; any returned row means the pair is
		// already linked.
		String sql = String.format("select fplaylistid,frecordid from t_bidpay_refrenentity where fplaylistid in ( %s ) and fcombofield = '%s'", id,type);
		List<Long> recordIds = new ArrayList<Long>();
		DB.query(DBROUTE, sql, null, rs -> {
        	    while (rs.next()) {
        	    	// frecordid is parsed as a long; a non-numeric value throws, and
        	    	// updateMethod's per-row catch logs it.
        	    	recordIds.add(Long.parseLong(rs.getString(2)));
        	    }
        	    return 0;
        });
		return recordIds.size() > 0;
	}
	
	/***
	 * 生成新的付款数据
	 * @param data
	 * @param appId
	 * @return
	 */
	public DynamicObject makeNewDataByPay(DynamicObject data,String appId) {
		// One generated id serves as the record's id, its bill number and the link record's id.
		// The project is reloaded in full so later steps can read org, members and
		// enablemultisection. generRecordRelease must run after generPayMsg, because it copies the
		// supplier rows that generPayMsg adds.
		MainEntityType payMainType = EntityMetadataCache.getDataEntityType(appId+"_pay");
		DynamicObject payRecord=new DynamicObject(payMainType);
		long genLongId = ID.genLongId();
		payRecord.set("id", genLongId);
		payRecord.set("billno", String.valueOf(genLongId));
		payRecord.set("billstatus", "C");
		DynamicObject bidproject = data.getDynamicObject("bidproject");
		bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(),appId+"_project");
		String type = data.getString("type");
		generBasicInfo(payRecord,bidproject,appId,type,"01");
		long listId = data.getLong("id");
		generPayMsg(payRecord,bidproject,appId,listId);
		generOtherInfo(payRecord,data);
		generRecordRelease(payRecord,appId,genLongId,"01");
		return payRecord;
	}
	
	/***
	 * 生成新的退款数据
	 * @param data
	 * @param appId
	 * @return
	 */
	public DynamicObject makeNewDataByRefund(DynamicObject data,String appId) {
		// Same steps as makeNewDataByPay, using the appId_refund_pay entity and cost type "02".
		MainEntityType payMainType = EntityMetadataCache.getDataEntityType(appId+"_refund_pay");
		DynamicObject payRecord=new DynamicObject(payMainType);
		long genLongId = ID.genLongId();
		payRecord.set("id", genLongId);
		payRecord.set("billno", String.valueOf(genLongId));
		payRecord.set("billstatus", "C");
		DynamicObject bidproject = data.getDynamicObject("bidproject");
		bidproject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(),appId+"_project");
		String type = data.getString("type");
		generBasicInfo(payRecord,bidproject,appId,type,"02");
		long listId = data.getLong("id");
		generPayMsg(payRecord,bidproject,appId,listId);
		generOtherInfo(payRecord,data);
		generRecordRelease(payRecord,appId,genLongId,"02");
		return payRecord;
	}
	
	/***
	 * 生成基础信息
	 * @param dataEntity
	 * @param bProject
	 * @param appId
	 * @param type
	 * @param costtype
	 */
	public void generBasicInfo(DynamicObject dataEntity,DynamicObject bProject,String appId,String type,String costtype) {
		// The bidproject field takes the bidproject_f7 view of the same key for "bid", and
		// rebm_bidproject_f7 for any other app.
		String respbusiness = getBidProjectRespbusiness(bProject);
		if(StringUtils.equals("bid", appId)) {
			dataEntity.set("bidproject", BusinessDataServiceHelper.loadSingle(bProject.getPkValue(),"bidproject_f7"));
		}
		else {
			dataEntity.set("bidproject", BusinessDataServiceHelper.loadSingle(bProject.getPkValue(),"rebm_bidproject_f7"));
		}
		dataEntity.set("org", bProject.get("org"));
		dataEntity.set("respbusiness", respbusiness);
		dataEntity.set("isOpen", Boolean.TRUE);
		// Cost type "01" marks a payment; any other value is treated as a refund.
		if(StringUtils.equals("01",costtype) ) {
			dataEntity.set("entitytypeid", appId+"_pay");
		}else {
			dataEntity.set("entitytypeid", appId+"_refund_pay");
		}
		dataEntity.set("type",type);
		dataEntity.set("costtype", costtype);
	}
	
	/***
	 * 生成详细付款信息
	 * @param dataEntity
	 * @param bidProject
	 * @param appId
	 * @param listId
	 */
	public void generPayMsg(DynamicObject dataEntity,DynamicObject bidProject,String appId, Long listId) {
		List<Long> paylistids = new ArrayList<Long>();
		paylistids.add(listId);
		String selectStr = "id,status,type,sectionname,supplier,suresum,realsum,paytime,certificate,explain,payback,payback.freason,payback.backuser,payback.backtime";

		// Loads the pay-list data for listId alone, then groups it by section name.
		DynamicObject[] loads = BusinessDataServiceHelper.load(appId+"_pay_list",
				selectStr,new QFilter[] {
				new QFilter("id","in",paylistids)}); //待付款清单付款详情
		// Blank section names are grouped under the default first-section name.
		Map<String, List<DynamicObject>> sectionList = Arrays.stream(loads).collect(Collectors.groupingBy(item -> {
			String sectionname = item.getString("sectionname");
			//如果模板没开启多标段，所有标段名都为空，因此在这里放一个默认值
			if (StringUtils.isBlank(sectionname)) {
				sectionname = ResManager.loadKDString("标段一", "BidPayListUI_42", "scm-bid-formplugin",new Object[0]);
			}
			return sectionname;
		}));
		// 根据标段领域进行封装
		Iterator<Map.Entry<String, List<DynamicObject>>> iterator;
		// With multiple sections on, one section is added per group name; otherwise a single
		// default-named section is added.
		boolean enablemultisection = bidProject.getBoolean("enablemultisection");//此处自动判断是否开启多标段
		DynamicObjectCollection bidsection=dataEntity.getDynamicObjectCollection("bidsection");
		if(enablemultisection) { // 开启多标段
			iterator = sectionList.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, List<DynamicObject>> next = iterator.next();
				DynamicObject addNew = bidsection.addNew();
				addNew.set("sectionname", next.getKey());
			}
		}
		else { // 未开启多标段
			// The default name is the same resource text used for blank section names above.
			bidsection.addNew().set("sectionname", ResManager.loadKDString("标段一", "BidPayListUI_42", "scm-bid-formplugin",new Object[0]));
		}
		// 将待付款清单中的数据，封装到付款记录中
		Iterator<DynamicObject> bidsectionIter = bidsection.iterator();
		while (bidsectionIter.hasNext()) {
			DynamicObject section = bidsectionIter.next();
			// With multiple sections off, the one default section takes all of the list's rows,
			// whatever section name they carry.
			List<DynamicObject> payList = enablemultisection ? sectionList.get(section.getString("sectionname")) : Arrays.asList(loads);
			DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
			// Every supplier row records listId, which generRecordRelease later copies into the
			// link entries.
			for(DynamicObject payRecord:payList) {
				DynamicObject row = supplierentry.addNew();
				row.set("status", payRecord.get("status"));
				row.set("entrytype", payRecord.get("type"));
				row.set("supplier", payRecord.get("supplier"));
				row.set("suresum", payRecord.get("suresum"));
				row.set("realsum", payRecord.get("realsum"));
				row.set("paytime", payRecord.get("paytime"));
				row.set("explain", payRecord.get("explain"));
				// 用来建立已发布的待付款清单数据与新生成付款记录之间的关系
				row.set("paylistid", listId);
			}
		}
	}
	
	/***
	 * 生成其他信息
	 * @param dataEntity
	 * @param list
	 */
	public void generOtherInfo(DynamicObject dataEntity,DynamicObject list) {
		// The pay list's creator also becomes modifier and auditor. The three timestamps come from
		// separate new Date() calls and can differ by a millisecond.
		DynamicObject creator = list.getDynamicObject("creator");
		dataEntity.set("creator", creator);
		dataEntity.set("createtime", new Date());
		dataEntity.set("modifier", creator);
		dataEntity.set("modifytime", new Date());
		dataEntity.set("auditor", creator);
		dataEntity.set("auditdate", new Date());
	}
	
	/**
	 * 生成付款记录与待付款清单的关联记录
	 * @param data
	 * @param appId
	 * @param id
	 * @param type
	 */
	public void generRecordRelease(DynamicObject data,String appId,Long id,String type) {
		// The link record shares its id with the payment or refund record and gets one reference
		// entry per supplier row, each pointing at that row's pay-list id. It is saved here,
		// before the record it describes.
		MainEntityType payMainType = EntityMetadataCache.getDataEntityType(appId+"_playrecord_playlist");
		DynamicObject typeRecord=new DynamicObject(payMainType);
		typeRecord.set("id", id);
		typeRecord.set("entitytypeid", appId+"_playrecord_playlist");
		typeRecord.set("playrecordtype", type);
		// 关联状态
		DynamicObjectCollection entryentity = typeRecord.getDynamicObjectCollection("refrenceentity");
		DynamicObjectCollection bidsection = data.getDynamicObjectCollection("bidsection");
		for (Iterator<DynamicObject> bidIter = bidsection.iterator(); bidIter.hasNext();) {
			DynamicObject section = bidIter.next();
			DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
			for (Iterator<DynamicObject> supplierIter = supplierentry.iterator(); supplierIter.hasNext();) {
				DynamicObject row = supplierIter.next();
				Object paylistid = row.get("paylistid");
				// 关联前面待付款清单，用于记录待付款清单中付款详情的付款状态
				DynamicObject addNew = entryentity.addNew();
				addNew.set("playlistid", paylistid);
				addNew.set("recordid", id);
				addNew.set("entitytype",type);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] {typeRecord});
	}
	
	/**
	 * 获取项目成员中负责付款业务的人员id，以逗号分隔
	 *
	 * @param bidProject
	 * @return
	 */
	public  String getBidProjectRespbusiness(DynamicObject bidProject) {
		// Joins with commas the user keys of members whose respbusiness string contains the BidPay
		// value, as a substring; e.g. matching members 11 and 22 give "11,22". The trailing comma
		// is cut off, and a null project or no match gives an empty string.
		String temp = "";
		final StringBuilder sb = new StringBuilder();
		if (null != bidProject) {
			DynamicObjectCollection memberEntry = bidProject.getDynamicObjectCollection("memberentity");
			RespBusiness rb = RespBusiness.valueOf("BidPay");
			for (int i = 0; i < memberEntry.size(); i++) {
				DynamicObject member = memberEntry.get(i);
				DynamicObject user = member.getDynamicObject("user");
				String respbusiness = member.getString("respbusiness");
				if (respbusiness.indexOf(rb.getVal()) >= 0) {
					sb.append(user.getPkValue());
					sb.append(',');
				}
			}
			if (sb.length() > 0) {
				temp = sb.substring(0, sb.length() - 1);
			}
		}
		return temp;
	}
}
