/*
 * Closes and reopens cost periods by keeping one shared close record in aca_closeaccounttable for
 * each combination of accounting org, manufacturing org and cost account. Both public methods walk
 * the parameter list given at construction, and every close-table query filters on that same
 * three-id key. Closing skips a key already closed at the requested period. It then requires rows
 * in aca_calcresult for that period before it inserts or updates the record. Reopening deletes the
 * matching records, and each skipped key is reported in the returned map.
 */
package kd.macc.aca.business.invocation.closeaccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.common.closeaccount.AcaCloseAccountParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaCloseAccountBiz {

	/**
	 * Walked in order by both public methods; each element supplies the three key ids, the close
	 * period and the names used in messages.
	 */
	private List<AcaCloseAccountParam> acaCloseAccountParams;

	public AcaCloseAccountBiz(List<AcaCloseAccountParam> closeAccountParams) {
		this.acaCloseAccountParams = closeAccountParams;
	}

	/**
	 * aca_calcresult核算结果集 唯一因子【核算组织、生产组织、成本账簿、当前期间】
	 * *
	 * aca_closeaccounttable 共用关账单 唯一因子【核算组织、生产组织、成本账簿】
	 * *
	 * 1 先查询共用关账单 当前期间已关账则不处理并且记录
	 * *
	 * 2 查询核算结果集 不存在不处理并且记录
	 * *
	 * 3 新增或升级共用关账表
	 * @return
	 */
	public Map<String, String> doCloseAccount() {

		// Holds one message per skipped key, so an empty map means nothing was refused; parameters
		// with the same three ids share a key and the later message wins.
		Map<String, String> map = new HashMap<>();

		for (int i = 0; i < acaCloseAccountParams.size(); i++) {
			AcaCloseAccountParam param = acaCloseAccountParams.get(i);
			DynamicObjectCollection col = checkCloseIsDone(param);
			// Only the first returned record is compared, and getClosePeriod must be non-null
			// because it is unboxed. Example: stored 1001 and requested 1001 is refused; requested
			// 1002 goes on to the result check and moves the record to 1002.
			if(!CadEmptyUtils.isEmpty(col) && param.getClosePeriod().longValue() ==col.get(0).getLong("closeperiod")) {
				String key = buildMapKeyString(param);
				String errorMsg =  String.format(ResManager.loadKDString("生产组织“%1$s”和成本账簿“%2$s”下的“当前期间”已关账。",
						"AcaCloseAccountBiz_3", "macc-aca-business", new Object[0]),param.getManuOrgName(),param.getCostAccountName());
				map.put(key, errorMsg);
			} else {
				// Closing is refused unless cost calculation left at least one result row for this
				// key and period.
				DynamicObjectCollection calcResultCol = checkCalResultBillIsExist(param);
				if(CadEmptyUtils.isEmpty(calcResultCol)) {
					String key = buildMapKeyString(param);
					String errorMsg =  String.format(ResManager.loadKDString("核算组织“%1$s”和生产组织“%2$s”下未进行成本计算。",
							"AcaCloseAccountBiz_4", "macc-aca-business", new Object[0]),param.getCalOrgName(),param.getManuOrgName());
					map.put(key, errorMsg);
				} else {
					closeAccount(param,col);
				}
			}
		}
		return map;
	}
	
	public Map<String, String> undoCloseAccount() {

		Map<String, String> map = new HashMap<>();

		for (int i = 0; i < acaCloseAccountParams.size(); i++) {
			AcaCloseAccountParam param = acaCloseAccountParams.get(i);
			// The lookup has no period condition, so every close record for the three ids is
			// deleted, whatever period it holds.
			List<Object> pkIdList = checkDataIsExist(param);
			
			if(CadEmptyUtils.isEmpty(pkIdList)) {
				String key = buildMapKeyString(param);
				String errorMsg =  String.format(ResManager.loadKDString("生产组织“%1$s”和成本账簿“%2$s”当前期间未关账。",
						"AcaCloseAccountBiz_5", "macc-aca-business", new Object[0]),
						param.getManuOrgName(),param.getCostAccountName());
				map.put(key, errorMsg);
			} else {
				unCloseAccount(pkIdList);
			}
		}
		return map;
	}
	
	private void closeAccount(AcaCloseAccountParam param,DynamicObjectCollection col) {
				
		// Empty means the key was never closed, so a full record is created; otherwise only the
		// first record's closeperiod is overwritten.
		if(CadEmptyUtils.isEmpty(col)) {
			DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("aca_closeaccounttable");
			dyn.set("calorg", param.getCalOrg());
			dyn.set("manuorg", param.getManuOrg());
			dyn.set("costaccount", param.getCostAccount());
			dyn.set("closeperiod", param.getClosePeriod());
			SaveServiceHelper.save(new DynamicObject[]{dyn});
		} else {
			DynamicObject dyn = BusinessDataServiceHelper.loadSingle(col.get(0).getLong("id"), "aca_closeaccounttable");
			dyn.set("closeperiod", param.getClosePeriod());
			SaveServiceHelper.update(dyn);
		}
	}
	
	private void unCloseAccount(List<Object> list) {
		DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("aca_closeaccounttable"), list.toArray());
	}

	/**
	 * 校验核算结果集是否存在
	 *
	 * @param param
	 * @return
	 */
	private DynamicObjectCollection checkCalResultBillIsExist(AcaCloseAccountParam param) {
		
		// Result rows use org and period and reach the manufacturing org through the cost object;
		// the caller only checks whether any row came back.
		QFilter qFilter = new QFilter("org", "=", param.getCalOrg());
		qFilter.and(new QFilter("costobject.manuorg", "=", param.getManuOrg()));
		qFilter.and(new QFilter("costaccount", "=", param.getCostAccount()));
		qFilter.and(new QFilter("period", "=", param.getClosePeriod()));
		
		return QueryServiceHelper.query("aca_calcresult", "org.name orgname,costobject.manuorg.name manuorgname", qFilter.toArray());
	}
	
	private DynamicObjectCollection checkCloseIsDone(AcaCloseAccountParam param) {
		
		QFilter qFilter = buildQueryDataQFilter(param);
		return QueryServiceHelper.query("aca_closeaccounttable", "id,manuorg.name manuorgname,costaccount.name costaccountname,closeperiod",
				qFilter.toArray());
	}
	
	/**
	 * 因子： 核算组织、生产组织、成本账簿
	 * @param param
	 * @return
	 */
	private QFilter buildQueryDataQFilter(AcaCloseAccountParam param) {

		QFilter qFilter = new QFilter("calorg", "=", param.getCalOrg());
		qFilter.and(new QFilter("manuorg", "=", param.getManuOrg()));
		qFilter.and(new QFilter("costaccount", "=", param.getCostAccount()));
		
		return qFilter;
	}
	
	/**
	 * Example: ids 10, 20 and 30 give "10&20&30"; a null id becomes "null" through String.valueOf.
	 */
	private String buildMapKeyString(AcaCloseAccountParam param) {
		
		String calOrg = String.valueOf(param.getCalOrg());
		String manuOrg = String.valueOf(param.getManuOrg());
		String costAccount = String.valueOf(param.getCostAccount());
		
		return calOrg + "&" +manuOrg + "&" +costAccount; 
	}
	
	private List<Object> checkDataIsExist(AcaCloseAccountParam param) {
		
		QFilter qFilter = new QFilter("calorg", "=", param.getCalOrg());
		qFilter.and(new QFilter("manuorg", "=", param.getManuOrg()));
		qFilter.and(new QFilter("costaccount", "=", param.getCostAccount()));

		return QueryServiceHelper.queryPrimaryKeys("aca_closeaccounttable", qFilter.toArray(), null, -1);
	}
}
