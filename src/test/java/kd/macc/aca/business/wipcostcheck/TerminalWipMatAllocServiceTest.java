/*
 * Tests doTerminalWipMatAlloc, which spreads each entry of an audited terminal WIP material check
 * bill over the cost objects of its cost center. The shares follow ending WIP weighted by
 * equivalent coefficients or, under an input-output setting, opening plus input quantity.
 * Allocation rows are read back from aca_terminalwipmatallco, and each entry's allocstatus from
 * aca_terminalwipmatcheck. The call returns a message reporting success, refusal, or the reason no
 * share could be made. Fixture strings reuse the period data and number formatting of
 * WipCostCheckServiceTest, and the last test checks that refused calls write no rows.
 */
package kd.macc.aca.business.wipcostcheck;

import static kd.macc.aca.business.wipcostcheck.WipCostCheckServiceTest.PERIODS;
import static kd.macc.aca.business.wipcostcheck.WipCostCheckServiceTest.num;
import static kd.macc.aca.business.wipcostcheck.WipCostCheckServiceTest.period;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.support.DbTestBase;

class TerminalWipMatAllocServiceTest extends DbTestBase {

	/**
	 * Unit 60 keeps two decimals, which rounds quantity shares; the three cost centers are enabled
	 * and have status 'C'.
	 */
	private static final String BASE = PERIODS + "'bd_measureunits':[{'id':60,'precision':2}],"
			+ "'bos_costcenter':[{'id':21,'name':'一车间','accountorg':1,'status':'C','enable':true,'orgduty':4},"
			+ "{'id':22,'name':'二车间','accountorg':1,'status':'C','enable':true,'orgduty':4},"
			+ "{'id':23,'name':'三车间','accountorg':1,'status':'C','enable':true,'orgduty':4}],";
	/**
	 * PLAN, DONE and CHECK are heads of planned output, completion and check bills; each ends in a
	 * comma, so the caller appends the remaining fields and the closing brace.
	 */
	private static final String PLAN = "{'accountorg':1,'bizdate':'2024-02-10','billstatus':'C','appnum':'aca',";
	private static final String DONE = "{'org':1,'bookdate':'2024-02-20','billstatus':'C','appnum':'aca',";
	private static final String CHECK = "{'org':1,'costaccount':10,'billstatus':'C',";

	/**
	 * Every fragment starts with a comma, so the first list in a fixture drops its first character
	 * with substring(1).
	 */
	private static String costObjects(int cc, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(",{'id':").append(id).append(",'org':1,'costcenter':").append(cc).append(",'producttype':'C'}");
		}
		return sb.toString();
	}

	private static String alloc(List<Object> ids, Long costCenter) {
		// Org 1 and cost account 10 are fixed; costCenter may be null, as several calls below
		// pass.
		return new TerminalWipMatAllocService().doTerminalWipMatAlloc(ids, 1L, 10L, costCenter, period(), null);
	}

	/** "entry/costobject/calqty" of every allocation row. */
	private static List<String> allocRows(String checkType) {
		List<String> out = new ArrayList<>();
		for (DynamicObject r : QueryServiceHelper.query("aca_terminalwipmatallco",
				"entryid,costobject,calqty,checktype,costcenter,period", null)) {
			// Every row must carry the expected check type, cost center 21 and period 202, so only
			// the entry, cost object and quantity are compared.
			assertEquals(checkType + "/21/202", r.getString("checktype") + "/" + r.getLong("costcenter") + "/" + r.getLong("period"));
			out.add(r.getLong("entryid") + "/" + r.getLong("costobject") + "/" + num(r.getBigDecimal("calqty")));
		}
		// Sorted so the comparison ignores storage order.
		Collections.sort(out);
		return out;
	}

	private static String allocStatuses() {
		// A TreeMap prints entries in id order, which keeps the string comparable; an entry that
		// was never allocated shows an empty status.
		Map<Long, String> out = new TreeMap<>();
		for (DynamicObject r : QueryServiceHelper.query("aca_terminalwipmatcheck", "entryentity.id e,entryentity.allocstatus st", null)) {
			out.put(r.getLong("e"), r.getString("st"));
		}
		return out.toString();
	}

	@Test
	void equivalentRuleSharesByEndingWipTimesCoefficientWithUserCheckNumbersFirst() {
		load("{" + BASE + "'cad_costobject':[" + costObjects(21, 100, 101, 102, 103, 104).substring(1) + "],"
				+ "'aca_calcresult':[{'id':1,'org':1,'costaccount':10,'period':201,'costcenter':21,'costobject':100,"
				+ "'entryentity':[{'type':'finalResult','relacostobject':100,'pdendqty':10}]}],"
				+ "'cad_plannedoutputbill':[" + PLAN + "'costcenter':21,'costobject':101,'qty':30},"
				+ PLAN + "'costcenter':21,'costobject':102,'qty':20}," + PLAN + "'costcenter':21,'costobject':103,'qty':12},"
				+ PLAN + "'costcenter':21,'costobject':104,'qty':8}],"
				+ "'cad_factnedoutputbill':[" + DONE + "'costcenter':21,'entryentity':[{'costobject':101,'qty':10},"
				+ "{'costobject':102,'qty':20}]}],"
				+ "'aca_wipadjustbill':[" + CHECK + "'period':202,'costcenter':21,'costobject':103,'adjusttype':'START','adjustqty':3},"
				+ CHECK + "'period':202,'costcenter':21,'costobject':103,'adjusttype':'END','adjustqty':5}],"
				+ "'aca_wipcostchecksave':[{'org':1,'costaccount':10,'period':202,'costcenter':21,'costobject':100,'checknum':6}],"
				+ "'aca_equivalent':[{'org':1,'costaccount':10,'period':202,'entryentity':[{'costcenter':21,'costobject':100,"
				+ "'totalvalen':0.5},{'costcenter':21,'costobject':101,'totalvalen':0.15},{'costcenter':21,'costobject':102,"
				+ "'totalvalen':1},{'costcenter':21,'costobject':103,'totalvalen':0.8}]}],"
				+ "'aca_terminalwipmatcheck':[" + CHECK + "'id':700,'billno':'PD-1','costcenter':21,'period':202,'entryentity':["
				+ "{'id':7001,'material':500,'unit':60,'qty':1},{'id':7002,'material':501,'unit':60,'qty':9},"
				+ "{'id':7003,'material':502,'unit':60,'qty':4,'costobject':101}]}]}");

		// ending WIP x coefficient: 100 user check 6 (not 10) x 0.5 = 3, 101 (30-10) x 0.15 = 3, 103 (12+3) x 0.8 = 12;
		// 102 has none left, 104 no coefficient. 7001: 1/6, 1/6, 4/6 -> 0.17, 0.17, 0.67 and -0.01 on the largest
		List<String> expected = Arrays.asList("7001/100/0.17", "7001/101/0.17", "7001/103/0.66", "7002/100/1.5",
				"7002/101/1.5", "7002/103/6", "7003/101/4");
		// The weights 3, 3 and 12 total 18: 7002's 9 gives 1.5, 1.5 and 6, while 7003 names cost
		// object 101 and puts all 4 there.
		assertEquals("分配成功1条数据。", alloc(Arrays.asList(700L), null));
		assertEquals(expected, allocRows("qty"));
		// Each allocated entry gets status '1'.
		assertEquals("{7001=1, 7002=1, 7003=1}", allocStatuses());

		// allocated again: the earlier rows are replaced
		assertEquals("分配成功1条数据。", alloc(Arrays.asList(700L), 21L));
		assertEquals(expected, allocRows("qty"));
	}

	@Test
	void inputOutputRuleSharesAmountByOpeningPlusInputLeavingCompletedOnesOut() {
		// The org's check setting makes the check type 'amount' and the method input-output, so
		// the amount 0.1 is spread rather than the quantity.
		load("{" + BASE + "'aca_checksetting':[{'org':1,'checktype':'amount','checkcal':'inputoutput'}],"
				+ "'cad_costobject':[" + costObjects(21, 100, 101, 102).substring(1) + costObjects(22, 105) + "],"
				+ "'aca_calcresult':[{'id':1,'org':1,'costaccount':10,'period':201,'costcenter':21,'costobject':100,"
				+ "'entryentity':[{'type':'finalResult','relacostobject':100,'pdendqty':4,'endadjqty':1}]}],"
				+ "'cad_plannedoutputbill':[" + PLAN + "'costcenter':21,'costobject':101,'qty':10},"
				+ PLAN + "'costcenter':21,'costobject':102,'qty':20}," + PLAN + "'costcenter':22,'costobject':105,'qty':6}],"
				+ "'aca_wipadjustbill':[" + CHECK + "'period':202,'costcenter':21,'costobject':101,'adjusttype':'START',"
				+ "'entryentity':[{'subentryentity':[{'submatadjqty':4},{'submatadjqty':1}]}]}],"
				+ "'cad_factnedoutputbill':[" + DONE + "'costcenter':21,'entryentity':[{'costobject':102,'qty':20}]},"
				+ DONE + "'costcenter':22,'entryentity':[{'costobject':105,'qty':6}]}],"
				+ "'bd_currency':[{'id':1,'amtprecision':3}],"
				+ "'aca_terminalwipmatcheck':[" + CHECK + "'id':700,'billno':'PD-1','costcenter':21,'period':202,'currency':1,"
				+ "'entryentity':[{'id':7001,'material':500,'unit':60,'qty':3,'amount':0.1}]},"
				+ CHECK + "'id':701,'billno':'PD-2','costcenter':22,'period':202,"
				+ "'entryentity':[{'id':7011,'material':500,'unit':60,'qty':1,'amount':50}]}]}");

		// 100: 4+1 opening, 101: 10 planned + 4+1 start adjustment, 102 completed: 0.025 and 0.075, kept to the
		// currency's 3 amount decimals (the unit's 2 would give 0.03 and 0.07)
		assertEquals("分配成功1条数据。", alloc(Arrays.asList(700L), 21L));
		// Weights 5 and 15 out of 20 give 0.1 x 0.25 = 0.025 and 0.1 x 0.75 = 0.075.
		assertEquals(Arrays.asList("7001/100/0.025", "7001/101/0.075"), allocRows("amount"));
		// Cost center 22's only cost object, 105, is completed in full, so PD-2 is refused and
		// entry 7011 keeps an empty status.
		assertEquals("分配失败：“二车间”成本中心的成本核算对象，本期均有完工单，建议修改盘点分配算法。",
				alloc(Arrays.asList(701L), 22L));
		assertEquals("{7001=1, 7011=}", allocStatuses());
	}

	@Test
	void refusesBadSelectionsAndMissingWipOrCoefficients() {
		load("{" + BASE + "'cad_costobject':[" + costObjects(21, 100).substring(1) + costObjects(22, 101) + "],"
				+ "'cad_plannedoutputbill':[" + PLAN + "'costcenter':21,'costobject':100,'qty':10},"
				+ PLAN + "'costcenter':22,'costobject':101,'qty':4}],"
				+ "'aca_equivalent':[{'org':1,'costaccount':10,'period':202,'entryentity':[{'costcenter':21,'costobject':100,"
				+ "'totalvalen':1}]}],'aca_terminalwipmatcheck':["
				+ "{'org':1,'costaccount':10,'id':701,'billno':'PD-A','billstatus':'A','costcenter':21,'period':202,'entryentity':[{'qty':5}]},"
				+ CHECK + "'id':702,'billno':'PD-B','costcenter':21,'period':201,'entryentity':[{'qty':5}]},"
				+ CHECK + "'id':703,'billno':'PD-C','costcenter':21,'period':202,'entryentity':[{'qty':0}]},"
				+ CHECK + "'id':704,'billno':'PD-D','costcenter':22,'period':202,'entryentity':[{'qty':5}]},"
				+ CHECK + "'id':705,'billno':'PD-E','costcenter':23,'period':202,'entryentity':[{'qty':5}]}]}");

		// An empty selection gets its own message.
		assertEquals("请选中一行数据。", alloc(Collections.emptyList(), null));
		// Each bad bill adds its own sentence: PD-A is not audited, PD-B lies in period 201, and
		// PD-C has quantity 0; the text ends with a space.
		assertEquals("分配失败。单据编号PD-A数据未审核，不能进行分配。单据编号PD-B数据，非成本账簿的当前期间，不能进行分配。"
				+ "单据编号PD-C分配数量为0无法进行分配。 ", alloc(Arrays.asList(701L, 702L, 703L), null));
		// Cost center 22's cost object 101 has WIP but no coefficient; a coefficient exists only
		// for 21 and 100.
		assertEquals("分配失败。成本核算对象没有维护综合约当系数。", alloc(Arrays.asList(704L), 22L));
		// Cost center 23 has no cost objects and hence no ending WIP.
		assertEquals("分配失败：三车间成本中心不存在期末在产品数量及期末在产品成本调整数量。", alloc(Arrays.asList(705L), 23L));
		// With no cost center given, the message names all three cost centers, joined by commas.
		assertEquals("分配失败：“一车间,二车间,三车间”成本中心不存在期末在产品数量及期末在产品成本调整数量。",
				alloc(Arrays.asList(705L), null));
		// None of the refused calls wrote an allocation row.
		assertEquals(0, QueryServiceHelper.query("aca_terminalwipmatallco", "id", null).size());
	}
}
