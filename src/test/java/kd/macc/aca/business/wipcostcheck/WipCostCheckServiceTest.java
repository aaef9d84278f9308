/*
 * Tests how WipCostCheckService gathers WIP quantities per cost object for the current period 202
 * from the records loaded before each test, and how it turns them into check numbers. Opening WIP
 * comes from January calculation results and start and end adjustments from audited WIP adjustment
 * bills. Input comes from planned output bills dated in February, and finished quantities from
 * cad_factnedoutputbill entries booked in February. PERIODS, period and num are package-visible
 * because TerminalWipMatCheckServiceTest reuses them.
 */
package kd.macc.aca.business.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.support.DbTestBase;

class WipCostCheckServiceTest extends DbTestBase {

	/** Periods 201 (January) and 202 (February 2024, the current one of org 1 and cost account 10). */
	static final String PERIODS = "'bd_period':[{'id':201,'begindate':'2024-01-01','enddate':'2024-01-31','periodtype':'M'},"
			+ "{'id':202,'begindate':'2024-02-01','enddate':'2024-02-29','periodtype':'M'}],"
			+ "'cal_sysctrlentity':[{'id':1,'org':1,'costaccount':10,'currentperiod':202}],";

	private final WipCostCheckService service = new WipCostCheckService();

	/**
	 * Returns the current-period row of org 1, holding the period id and its begin and end dates,
	 * which is the form the service methods take as their period argument.
	 */
	static DynamicObject period() {
		return QueryServiceHelper.queryOne("cal_sysctrlentity",
				"currentperiod,currentperiod.begindate as begindate,currentperiod.enddate as enddate",
				new QFilter[] {new QFilter("org", "=", 1L)});
	}

	/**
	 * Prints a quantity without trailing zeros, so 10.00 becomes 10 (toPlainString avoids 1E+1). A
	 * null prints as null, so a missing value still shows.
	 */
	static String num(BigDecimal v) {
		return v == null ? "null" : v.stripTrailingZeros().toPlainString();
	}

	/** costobject -> "manuorg/costcenter/producttype/start/startadj/endadj/input/finish[/ending]". */
	private static Map<Long, String> rows(DataSet ds, boolean ending) {
		Map<Long, String> out = new TreeMap<>();
		for (Row r : ds) {
			String s = r.getLong("manuorg") + "/" + r.getLong("costcenter") + "/" + r.getString("producttype");
			for (String f : new String[] {"startnum", "startchangenum", "endproductchange", "currentinput", "currentfinish"}) {
				s += "/" + num(r.getBigDecimal(f));
			}
			out.put(r.getLong("costobject"), ending ? s + "/" + num(r.getBigDecimal("endproducting")) : s);
		}
		return out;
	}

	@BeforeEach
	void data() {
		// Template of an audited planned output bill in February for cost centre 21 and production
		// org 2. Replace moves bill 703 to cost centre 22 and bill 704 to January 15, so the 99 of
		// bill 704 must not count as February input.
		String plan = "'accountorg':1,'manuorg':2,'costcenter':21,'bizdate':'2024-02-10','billstatus':'C','appnum':'aca'";
		// Template of an adjustment bill for cost object 100 in period 202.
		String adj = "'org':1,'manuorg':2,'costaccount':10,'period':202,'costcenter':21,'costobject':100";
		// Only the finalResult entry of calculation result 500 counts toward the opening, so the
		// other entry's 50 is ignored. The unaudited adjustment 602 of 40 is left out as well.
		load("{" + PERIODS
				+ "'cad_costobject':[{'id':100,'manuorg':2,'costcenter':21,'producttype':'C'},"
				+ "{'id':101,'manuorg':2,'costcenter':21,'producttype':'A'},{'id':102,'manuorg':2,'costcenter':21,'producttype':'B'},"
				+ "{'id':103,'manuorg':2,'costcenter':22,'producttype':'C'}],"
				+ "'aca_calcresult':[{'id':500,'org':1,'costaccount':10,'period':201,'costcenter':21,'costobject':100,"
				+ "'entryentity':[{'type':'finalResult','relacostobject':100,'pdendqty':8,'endadjqty':2},"
				+ "{'type':'other','relacostobject':100,'pdendqty':50}]}],"
				+ "'aca_wipadjustbill':[{'id':600," + adj + ",'billstatus':'C','adjusttype':'START','adjustqty':3},"
				+ "{'id':601," + adj + ",'billstatus':'C','adjusttype':'END','adjustqty':-1},"
				+ "{'id':602," + adj + ",'billstatus':'A','adjusttype':'START','adjustqty':40}],"
				+ "'cad_plannedoutputbill':[{'id':700," + plan + ",'costobject':100,'qty':20},"
				+ "{'id':701," + plan + ",'costobject':101,'qty':5},{'id':702," + plan + ",'costobject':102,'qty':7},"
				+ "{'id':703," + plan.replace("21", "22") + ",'costobject':103,'qty':9},"
				+ "{'id':704," + plan.replace("02-10", "01-15") + ",'costobject':100,'qty':99}],"
				+ "'cad_factnedoutputbill':[{'id':800,'org':1,'manuorg':2,'bookdate':'2024-02-20','billstatus':'C',"
				+ "'appnum':'aca','entryentity':[{'costobject':100,'qty':25}]}]}");
	}

	@Test
	void endingWipAndCheckNumberPerCostObjectWithoutMultiFactory() {
		// start 8+2, start adj 3, end adj -1, input 20, finished 25: ending 10+3+20-25 = 8, check number 8-1 = 7
		DataSet ds = service.loadWipCostCheckDataSet(1L, 2L, 10L, Collections.singleton(21L), period());
		// A copy is read here, so ds itself stays unread for the conversion below.
		Map<Long, String> rows = rows(ds.copy(), true);
		// Without multi-factory the production org shows as 0, although the bills carry 2.
		assertEquals("0/21/C/10/3/-1/20/25/8", rows.get(100L));
		assertEquals("0/21/A/0/0/0/5/0/5", rows.get(101L));
		// Product type B still appears here; only the multi-factory query drops it.
		assertEquals("0/21/B/0/0/0/7/0/7", rows.get(102L));
		assertEquals(3, rows.size());

		Map<String, String> check = new TreeMap<>();
		service.loadDataDataSetConvertMap(ds).forEach((k, v) -> check.put(k, num(v)));
		// Keys join production org, cost centre and cost object with @. Each value is the ending
		// WIP plus the end adjustment; for example, 101 gives 5 + 0 = 5.
		assertEquals("{0@21@100=7, 0@21@101=5, 0@21@102=7}", check.toString());
		// A null data set gives an empty map, not null.
		assertTrue(service.loadDataDataSetConvertMap(null).isEmpty());
	}

	@Test
	void sumsPerProductionOrgWithMultiFactoryAndKeepsOnlyProductTypesCAndA() {
		// Turns on multi-factory for org 1 and adds cost object 104 of production org 3, which has
		// only an opening WIP of 6.
		load("{'cad_sysparam':[{'id':1,'org':1,'appnum':'aca','ismultifactory':true}],"
				+ "'cad_costobject':[{'id':104,'manuorg':3,'costcenter':21,'producttype':'C'}],"
				+ "'aca_calcresult':[{'id':501,'org':1,'costaccount':10,'period':201,'costcenter':21,'costobject':104,"
				+ "'entryentity':[{'type':'finalResult','relacostobject':104,'pdendqty':6}]}]}");

		// Production org 0 and a null cost-centre set take every production org and cost centre,
		// so 103 of cost centre 22 is included and each row keeps its own production org.
		Map<Long, String> rows = rows(service.loadDataByCondition(1L, 0L, 10L, null, period()), false);
		assertEquals("2/21/C/10/3/-1/20/25", rows.get(100L));
		assertEquals("2/21/A/0/0/0/5/0", rows.get(101L));
		assertEquals("2/22/C/0/0/0/9/0", rows.get(103L));
		assertEquals("3/21/C/6/0/0/0/0", rows.get(104L));
		// Cost object 102 of product type B is missing, although it has input.
		assertEquals(4, rows.size());

		// production org 2 selected: the opening WIP of org 3's cost object stays out
		rows = rows(service.loadDataByCondition(1L, 2L, 10L, null, period()), false);
		assertEquals("[100, 101, 103]", rows.keySet().toString());
	}

	@Test
	void missingOrgCostAccountOrPeriodGivesNull() {
		// A null org yields null rather than an empty data set.
		assertNull(service.loadDataByCondition(null, 0L, 10L, null, period()));
		// A null period yields null as well.
		assertNull(service.loadWipCostCheckDataSet(1L, 0L, 10L, null, null));
	}
}
