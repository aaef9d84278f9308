/*
 * Runs the whole flow once. It resets and loads the seed data and makes user 100 the current user.
 * It then builds an auto-execution scheme for org 1 and cost account 21 with six ordered steps,
 * runs it, and prints the overall result, each log detail and the resulting material allocation
 * rows. Last, it closes period 31 twice with the same parameters, so the second printout shows
 * what a repeated close returns.
 */
package kd.macc.aca.example;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.invocation.AcaAutoExecShemeEntrance;
import kd.macc.aca.business.invocation.closeaccount.AcaCloseAccountBiz;
import kd.macc.aca.common.closeaccount.AcaCloseAccountParam;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogDetail;

/**
 * The host's part: loads example/seed.json, runs one auto-execution scheme with all five executors, then closes the period.
 */
public class AcaExample {

	public static void main(String[] args) {
		HostData.clearAll();
		HostData.loadFile("example/seed.json");
		RequestContext.get().setCurrUserId(100L);

		AutoExecSchemeDTO scheme = new AutoExecSchemeDTO();
		scheme.setAppnum("aca");
		scheme.setExecutor(100L);
		scheme.addOrgCostAccountUser(1L, 21L, 100L);
		scheme.addStep("cad_costobject", "sysimport");
		scheme.addStep("cad_factnedoutputbill", "sysimport");
		scheme.addStep("aca_matusecollect", "sysimport");
		// The import step comes before the alloc step on the same entity because import rebuilds
		// the allocation bills that alloc then splits across cost objects.
		scheme.addStep("aca_matalloc", "import");
		scheme.addStep("aca_matalloc", "alloc");
		scheme.addStep("aca_mfgfeealloccc", "alloc");
		// execute appends one or more log details to this same scheme object as it runs, which is
		// why the loop below reads them back from the scheme.
		boolean success = new AcaAutoExecShemeEntrance().execute(scheme);
		System.out.println("自动执行方案: " + (success ? "成功" : "失败"));
		for (SchemeLogDetail detail : scheme.getLogDetails()) {
			System.out.println(detail);
		}
		// The aliases flatten the entry fields so each printed row shows the bill header next to
		// its cost object number and its allocated quantity and amount.
		for (DynamicObject row : QueryServiceHelper.query("aca_matalloc", "billno,usetype,qty,amount,allocstatus,"
				+ "entryentity.costobject.number as costobject,entryentity.qty as allocqty,entryentity.amount as allocamount", null, "billno")) {
			System.out.println("零星物料分配 " + row);
		}

		AcaCloseAccountParam param = new AcaCloseAccountParam();
		param.setCalOrg(1L);
		param.setManuOrg(1L);
		param.setCostAccount(21L);
		param.setClosePeriod(31L);
		param.setCalOrgName("华东核算组织");
		param.setManuOrgName("华东核算组织");
		param.setCostAccountName("主账簿");
		System.out.println("关账: " + new AcaCloseAccountBiz(Collections.singletonList(param)).doCloseAccount());
		System.out.println("再次关账: " + new AcaCloseAccountBiz(Collections.singletonList(param)).doCloseAccount());
	}
}
