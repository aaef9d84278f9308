/*
 * Exercises TerminalWipMatCheckService.importDataByHand, which saves terminal WIP material check
 * bills for the current period 202 from work-order stock, against records loaded into the test
 * database with load. Each test loads the shared BASE records plus its own cost objects, prior
 * calculation results and stock. It then runs the import for org 1 and cost account 10 and checks
 * both the returned tip text and the saved bills, which entries reads back as sorted strings. The
 * tests cover a full audited import, the amount check setting with an unaudited save, and each
 * refusal message.
 */
package kd.macc.aca.business.wipcostcheck;

import static kd.macc.aca.business.wipcostcheck.WipCostCheckServiceTest.PERIODS;
import static kd.macc.aca.business.wipcostcheck.WipCostCheckServiceTest.num;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.support.DbTestBase;

class TerminalWipMatCheckServiceTest extends DbTestBase {

	/**
	 * End date of period 202. It is passed as the period argument and comes back as each new
	 * bill's book date; passing null instead gives the empty-argument refusal.
	 */
	private static final Date END = java.sql.Date.valueOf("2024-02-29");

	/**
	 * Records that every test shares. The trailing comma lets a test append its own entity arrays
	 * before closing the brace. The RO rule without a cost centre covers the cost centres of org 1
	 * that have no rule of their own, and only material 502 has versions enabled. The audited
	 * planned output of 5 for cost object 100, dated inside February, is the current-period input
	 * that lets that cost object qualify.
	 */
	private static final String BASE = PERIODS + "'bos_costcenter':[{'id':21,'name':'一车间','accountorg':1,'enable':true,'orgduty':4},"
			+ "{'id':22,'name':'二车间','accountorg':1,'enable':true,'orgduty':4},"
			+ "{'id':23,'name':'三车间','accountorg':1,'enable':true,'orgduty':4}],"
			+ "'cad_costobjectrule':[{'id':1,'accountorg':1,'status':'C','biztype':'RO'}],"
			+ "'bd_currency':[{'id':30,'amtprecision':2}],'cal_bd_calpolicy':[{'id':40,'currency':30}],"
			+ "'cal_bd_costaccount':[{'id':10,'calorg':1,'calpolicy':40}],"
			+ "'bd_material':[{'id':500,'masterid':500},{'id':501,'masterid':501},"
			+ "{'id':502,'masterid':502,'isenablematerialversion':true}],"
			+ "'cad_plannedoutputbill':[{'id':1,'accountorg':1,'costcenter':21,'costobject':100,'bizdate':'2024-02-10',"
			+ "'billstatus':'C','appnum':'aca','qty':5}],";

	private final TerminalWipMatCheckService service = new TerminalWipMatCheckService();

	/** "costcenter/costobject/material/matversion/qty" of every entry of the period's bills. */
	private static List<String> entries(String status) {
		List<String> out = new ArrayList<>();
		for (DynamicObject r : QueryServiceHelper.query("aca_terminalwipmatcheck",
				"costcenter,billstatus,entryentity.costobject co,entryentity.material mat,"
						+ "entryentity.matversion ver,entryentity.qty qty,entryentity.allocstatus st,entryentity.source src",
				new QFilter[] {new QFilter("period", "=", 202L)})) {
			// Every bill of the period must carry the expected status: C after an import with the
			// audit flag set, A after one without it.
			assertEquals(status, r.getString("billstatus"));
			// Each imported entry starts with allocation status 0 and source syscal.
			assertEquals("0/syscal", r.getString("st") + "/" + r.getString("src"));
			// A material without a version reads as 0, so 500/0 means an unversioned entry.
			out.add(r.getLong("costcenter") + "/" + r.getLong("co") + "/" + r.getLong("mat") + "/" + r.getLong("ver") + "/"
					+ num(r.getBigDecimal("qty")));
		}
		// The query gives one row per entry of each bill; sorting makes the comparison independent
		// of the order the rows come back in.
		Collections.sort(out);
		return out;
	}

	@Test
	void importsOneAuditedBillPerCostCenterFromWorkOrderStockAndDeletesTheOldOnes() {
		// Template of one work-order stock record: the order entry id matches the probill of a
		// cost object, and %s takes its stock entries.
		String stock = "'orderentryid':%d,'baseunitid':60,'stockentry':[%s]";
		// Cost objects 100 to 103 each have WIP stock under their own order entry, and 101 and 103
		// have a January calculation result that serves as opening WIP. Old bill 700 (period 202,
		// cost centre 21) and allocation record 800 (period 202) are expected to go, while bill
		// 701 of period 201 must survive.
		load("{" + BASE + "'cad_costobject':["
				+ "{'id':100,'org':1,'costcenter':21,'biztype':'RO','probill':9001},"
				+ "{'id':101,'org':1,'costcenter':22,'biztype':'RO','probill':9002,'isoutsource':true},"
				+ "{'id':102,'org':1,'costcenter':21,'biztype':'RO','probill':9003},"
				+ "{'id':103,'org':1,'costcenter':21,'biztype':'PO','probill':9004}],"
				+ "'aca_calcresult':[{'id':1,'org':1,'costaccount':10,'period':201,'costcenter':22,'costobject':101},"
				+ "{'id':2,'org':1,'costaccount':10,'period':201,'costcenter':21,'costobject':103}],"
				+ "'pom_mftstock':[{'id':1," + String.format(stock, 9001, "{'materielmasterid':500,'lot':'L1','wipqty':4,"
						+ "'bomreversion':801},{'materielmasterid':500,'lot':'L1','wipqty':6,'bomreversion':801},"
						+ "{'materielmasterid':502,'bomreversion':800,'wipqty':3},{'materielmasterid':501,'wipqty':0}")
				+ "},{'id':2," + String.format(stock, 9003, "{'materielmasterid':500,'wipqty':50}")
				+ "},{'id':3," + String.format(stock, 9004, "{'materielmasterid':500,'wipqty':60}")
				+ "},{'id':4," + String.format(stock, 9002, "{'materielmasterid':501,'wipqty':70}") + "}],"
				+ "'om_mftstock':[{'id':1," + String.format(stock, 9002, "{'materielmasterid':501,'wipqty':7}") + "}],"
				+ "'aca_terminalwipmatcheck':[{'id':700,'org':1,'costcenter':21,'costaccount':10,'period':202},"
				+ "{'id':701,'org':1,'costcenter':21,'costaccount':10,'period':201}],"
				+ "'aca_terminalwipmatallco':[{'id':800,'org':1,'costaccount':10,'period':202}]}");

		// A null cost centre imports for every cost centre of the org; true saves the bills
		// audited.
		String tips = service.importDataByHand(1L, 10L, END, null, true);

		// Two bills are saved, one for cost centre 21 and one for cost centre 22.
		assertEquals("引入成功 2 条数据。删除1条数据", tips);
		// 500 twice in lot L1 summed, version kept only for the versioned 502; 501 of 9001 at 0 left out;
		// 102 has no opening WIP nor input, 103 is not on the work-order method, 101 is outsourced (om stock)
		assertEquals("[21/100/500/0/10, 21/100/502/800/3, 22/101/501/0/7]", entries("C").toString());
		// Currency 30 is the one reached from cost account 10 through calc policy 40. Auditor 7 is
		// filled because the import ran audited.
		DynamicObject bill = QueryServiceHelper.queryOne("aca_terminalwipmatcheck", "currency,auditor,bookdate",
				new QFilter[] {new QFilter("period", "=", 202L)});
		assertEquals("30/7/2024-02-29", String.format("%d/%d/%tF", bill.getLong("currency"), bill.getLong("auditor"),
				bill.getDate("bookdate")));
		// The three bills are 701 of January plus the two new ones; old bill 700 is gone.
		assertEquals(3, QueryServiceHelper.query("aca_terminalwipmatcheck", "id", null).size());
		// The period's allocation record 800 is deleted as well.
		assertEquals(0, QueryServiceHelper.query("aca_terminalwipmatallco", "id", null).size());
	}

	@Test
	void amountCheckSavesUnauditedBillsAndSaysWhenNothingIsInStock() {
		// An amount check setting for org 1, where the only stock entry of cost object 100 holds
		// 0.
		load("{" + BASE + "'aca_checksetting':[{'id':1,'org':1,'checktype':'amount'}],"
				+ "'cad_costobject':[{'id':100,'org':1,'costcenter':21,'biztype':'RO','probill':9001}],"
				+ "'pom_mftstock':[{'id':1,'orderentryid':9001,'stockentry':[{'materielmasterid':500,'wipqty':0}]}]}");

		// With the amount setting and nothing in stock, the tip says that no data met the import
		// conditions.
		assertEquals("盘点方式为金额，没有符合引入条件的数据。", service.importDataByHand(1L, 10L, END, 21L, false));

		// A second stock record on the same order entry is added to the records already loaded and
		// puts 2 in stock.
		load("{'pom_mftstock':[{'id':2,'orderentryid':9001,'stockentry':[{'materielmasterid':500,'wipqty':2}]}]}");
		// No old bill existed, so the tip has no deletion part.
		assertEquals("引入成功 1 条数据。", service.importDataByHand(1L, 10L, END, 21L, false));
		// Status A, because the false flag saves the bill without auditing.
		assertEquals("[21/100/500/0/2]", entries("A").toString());
		// Only one bill exists, so queryOne without a filter finds it; auditor 0 means no auditor
		// was set.
		assertEquals(0L, QueryServiceHelper.queryOne("aca_terminalwipmatcheck", "auditor", null).getLong("auditor"));
	}

	@Test
	void refusesWithoutArgumentsCostCentersWorkOrderMethodOrCostObjects() {
		// Cost object 101 on cost centre 22 has neither a calculation result nor a planned output,
		// so it has no opening WIP and no input.
		load("{" + BASE + "'cad_costobject':[{'id':101,'org':1,'costcenter':22,'biztype':'RO','probill':9002}]}");
		// Cost centre 31 belongs to org 3, whose only rule is PO. Rule 2 gives cost centre 23 of
		// org 1 its own PO rule, which wins over the org-wide RO rule for that centre.
		load("{'bos_costcenter':[{'id':31,'name':'外厂','accountorg':3,'enable':true,'orgduty':4}],"
				+ "'cad_costobjectrule':[{'id':2,'accountorg':1,'costcenter':23,'status':'C','biztype':'PO'},"
				+ "{'id':3,'accountorg':3,'status':'C','biztype':'PO'}]}");

		// A null period date is refused before anything else is looked up.
		assertEquals("核算组织或成本账簿或成本账簿当前期间为空，请检查。", service.importDataByHand(1L, 10L, null, null, false));
		// Org 2 has no cost centre at all.
		assertEquals("当前核算组织未找到可用的成本中心，请检查。", service.importDataByHand(2L, 10L, END, null, false));
		// The only cost centre of org 3 falls under a PO rule.
		assertEquals("所有成本中心的成本核算对象规则中的成本计算方法≠工单法，请检查。",
				service.importDataByHand(3L, 10L, END, null, false));
		// When cost centre 23 is named, the refusal names it, because its own rule is PO.
		assertEquals("引入失败。成本中心“三车间”的成本计算方法≠工单法，不能执行“引入组件清单”。",
				service.importDataByHand(1L, 10L, END, 23L, false));
		// Cost centre 22 is on RO, but its cost object 101 has nothing to import.
		assertEquals("引入失败。未找到成本计算方法=工单法且有期初或本期投入的成本核算对象，不能执行“引入组件清单”。",
				service.importDataByHand(1L, 10L, END, 22L, false));
		// None of the refusals saved a bill.
		assertEquals(0, QueryServiceHelper.query("aca_terminalwipmatcheck", "id", null).size());
	}
}
