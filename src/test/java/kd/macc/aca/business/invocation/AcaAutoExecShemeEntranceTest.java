package kd.macc.aca.business.invocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.support.DbTestBase;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogDetail;
import kd.macc.cad.common.dto.SchemeLogSubDetail;

/**
 * Runs each scheme step through AcaAutoExecShemeEntrance.execute and checks the returned flag, the
 * log lines and, where a step writes, the stored rows.
 */
class AcaAutoExecShemeEntranceTest extends DbTestBase {

	/** Org 1 with cost centers 11, 12, 14 (13 disabled), cost accounts 21 and 22, current period 31 (2024-01); user 7 holds every right. */
	@BeforeEach
	void loadBase() {
		StringBuilder perms = new StringBuilder();
		// Pairs of entity and permission item granted to user 7 in app aca. The last test gives
		// user 8 near misses of these, each wrong in either the app or the item.
		String[][] rights = {{"cad_costobject", "47156aff000000ac"}, {"cad_factnedoutputbill", "47156aff000000ac"},
				{"aca_matusecollect", "47156aff000000ac"}, {"aca_matalloc", "47156aff000000ac"},
				{"aca_matalloc", "80513208000000ac"}, {"aca_mfgfeealloccc", "80513208000000ac"}};
		for (String[] r : rights) {
			// The comma goes only between elements, so the JSON array never starts with one.
			perms.append(perms.length() == 0 ? "" : ",").append("{'user':7,'app':'aca','entitynum':'").append(r[0])
					.append("','permitem':'").append(r[1]).append("'}");
		}
		// Period 30 and org 2 exist so that bills pointing at them can be shown to be skipped.
		load("{'bos_org':[{'id':1,'name':'核算组织一'},{'id':2,'name':'核算组织二'}],"
				+ "'bos_costcenter':[{'id':11,'name':'一车间','accountorg':1,'enable':true,'status':'C'},"
				+ "{'id':12,'name':'二车间','accountorg':1,'enable':true,'status':'C'},"
				+ "{'id':13,'name':'停用车间','accountorg':1,'enable':false,'status':'C'},"
				+ "{'id':14,'name':'三车间','accountorg':1,'enable':true,'status':'C'}],"
				+ "'bd_currency':[{'id':1,'name':'人民币','amtprecision':2}],'cal_bd_calpolicy':[{'id':1,'currency':1}],"
				+ "'cal_bd_costaccount':[{'id':21,'name':'主账簿','calorg':1,'calpolicy':1},{'id':22,'name':'副账簿','calorg':1,'calpolicy':1}],"
				+ "'bd_period':[{'id':30,'begindate':'2023-12-01','enddate':'2023-12-31'},{'id':31,'begindate':'2024-01-01','enddate':'2024-01-31'}],"
				+ "'cal_sysctrlentity':[{'id':1,'org':1,'costaccount':21,'currentperiod':31}],"
				+ "'bd_material':[{'id':41,'name':'产品甲'},{'id':42,'name':'产品乙'}],"
				+ "'perm_userperm':[" + perms + "]}");
	}

	/**
	 * Adds one entry per cost account, all with org 1 and user 7. With no cost account the scheme
	 * has no org at all, which the failure test relies on.
	 */
	private static AutoExecSchemeDTO scheme(String entity, String oper, long... costAccounts) {
		AutoExecSchemeDTO dto = new AutoExecSchemeDTO();
		dto.addStep(entity, oper);
		for (long costAccount : costAccounts) {
			dto.addOrgCostAccountUser(1L, costAccount, 7L);
		}
		return dto;
	}

	/** "result entity/oper detail [org/costcenter/costaccount/qty]..." per log detail. */
	private static List<String> log(AutoExecSchemeDTO dto) {
		List<String> lines = new ArrayList<>();
		for (SchemeLogDetail d : dto.getLogDetails()) {
			// String concatenation prints a null result as "null", which is how the per-org lines
			// appear in the expected logs.
			StringBuilder s = new StringBuilder(d.getResult() + " " + d.getEntity() + "/" + d.getOperKey() + " " + d.getDetail());
			for (SchemeLogSubDetail sub : d.getSubDetails()) {
				s.append(" [").append(sub.getOrg()).append('/').append(sub.getCostCenter()).append('/')
						.append(sub.getCostAccount()).append('/').append(sub.getQty()).append(']');
			}
			lines.add(s.toString());
		}
		return lines;
	}

	/** The rows of a query, each its values joined by '|' (null as '-', decimals without trailing zeros). */
	private static List<String> rows(String entity, String fields, QFilter filter, String orderBy) {
		List<String> lines = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, fields,
				filter == null ? new QFilter[0] : new QFilter[] {filter}, orderBy)) {
			StringBuilder s = new StringBuilder();
			for (String field : fields.split(",")) {
				// A field written as "entryentity.qty as eqty" is read under its alias, the last
				// word.
				String[] words = field.trim().split(" ");
				Object v = row.get(words[words.length - 1]);
				// Stripping makes 33.3300 print as 33.33, and toPlainString keeps 100 as "100"
				// instead of "1E+2".
				s.append(s.length() == 0 ? "" : "|").append(v == null ? "-"
						: v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString());
			}
			lines.add(s.toString());
		}
		return lines;
	}

	@Test
	void importsCostObjectsFromAuditedWorkOrderRowsCountedPerCostCenter() {
		// Two rows sit in cost center 11, one in 12 and one in disabled 13, so the expected counts
		// are 2, 1 and 3 in all. Sub-details show cost account 0 although the scheme names 21.
		load("{'pom_mftorder':[{'id':51,'billno':'MO-1','org':1,'billstatus':'C','treeentryentity':["
				+ "{'id':511,'material':41,'qty':10,'costcenter':11},{'id':513,'material':42,'qty':4,'costcenter':12},"
				+ "{'id':514,'material':42,'qty':2,'costcenter':11},{'id':515,'material':41,'qty':1,'costcenter':13}]}]}");
		AutoExecSchemeDTO dto = scheme("cad_costobject", "sysimport", 21L);

		assertTrue(new AcaAutoExecShemeEntrance().execute(dto));

		// 515 is in a disabled cost center; cost center 14 imported nothing
		assertEquals(Collections.singletonList("success cad_costobject/sysimport 执行成功，引入3条数据。 [1/11/0/2] [1/12/0/1]"), log(dto));
	}

	@Test
	void importsCompletionForObjectRuleCostCentersAndLogsTheOneWhoseImportThrows() {
		// cost center 12 has its own parameter (MANUAL); 11 and 14 use the org-level one (OBJECTRULE)
		load("{'cad_sysparam':[{'id':33,'org':1,'appnum':'aca','completetype':'OBJECTRULE'},"
				+ "{'id':34,'org':1,'costcenter':12,'appnum':'aca','completetype':'MANUAL'}],"
				+ "'cad_costobject':[{'id':301,'org':1,'manuorg':1,'costcenter':11,'probill':511},"
				+ "{'id':302,'org':1,'manuorg':1,'costcenter':12,'probill':513},{'id':303,'org':1,'manuorg':1,'costcenter':14,'probill':515}],"
				+ "'im_mdc_mftmanuinbill':[{'id':61,'org':1,'bookdate':'2024-01-20','auditdate':'2024-01-21','billstatus':'C','billentry':["
				+ "{'id':611,'qty':8,'mainbillentryid':511},{'id':612,'qty':2,'mainbillentryid':511},"
				+ "{'id':613,'qty':5,'mainbillentryid':513},{'id':614,'qty':4,'mainbillentryid':515}]}]}");
		AutoExecSchemeDTO dto = scheme("cad_factnedoutputbill", "sysimport", 21L);
		// the store refuses the bills of cost center 14: its import throws
		EntityMetadataCache.getDataEntityType("cad_factnedoutputbill");
		// The CHECK constraint makes every stored row of cost center 14 fail, so that center's
		// import throws.
		DB.execute(null, "ALTER TABLE t_cad_factnedoutputbill ADD CONSTRAINT ck_test_no_cc14 CHECK (fcostcenter <> 14)");
		try {
			// The step still succeeds overall; the throwing import only adds a failure line for
			// the org.
			assertTrue(new AcaAutoExecShemeEntrance().execute(dto));
		} finally {
			// Dropped in finally so later tests see the table as loaded. IF EXISTS keeps this from
			// throwing when the ADD itself failed.
			DB.execute(null, "ALTER TABLE t_cad_factnedoutputbill DROP CONSTRAINT IF EXISTS ck_test_no_cc14");
		}

		// Rows 611 and 612 of cost center 11 give 2. Row 613 is skipped because cost center 12 is
		// MANUAL.
		assertEquals(Arrays.asList("null cad_factnedoutputbill/sysimport 核算组织“核算组织一”从内部系统导入失败。",
				"success cad_factnedoutputbill/sysimport 执行成功，引入2条数据。 [1/11/0/2]"), log(dto));
	}

	@Test
	void importsMaterialUseOfThePeriodForInnerSysImportCostCenters() {
		// Cost center 12 overrides the org-level INNERSYSIMPORT with MANUAL. Rows 711 and 712 of
		// cost center 11 give the count 2.
		load("{'cad_sysparam':[{'id':33,'org':1,'appnum':'aca','matcollectway':'INNERSYSIMPORT'},"
				+ "{'id':34,'org':1,'costcenter':12,'appnum':'aca','matcollectway':'MANUAL'}],"
				+ "'cad_costobject':[{'id':301,'org':1,'costcenter':11,'probill':511}],"
				+ "'im_mdc_mftproorder':[{'id':71,'org':1,'costcenter':11,'bookdate':'2024-01-10','billstatus':'C','billentry':["
				+ "{'id':711,'material':42,'qty':3,'amount':30,'mainbillentryid':511},{'id':712,'material':41,'qty':2,'amount':10.5}]},"
				+ "{'id':73,'org':1,'costcenter':12,'bookdate':'2024-01-05','billstatus':'C','billentry':[{'id':731,'material':42,'qty':3,'amount':30}]}]}");
		AutoExecSchemeDTO dto = scheme("aca_matusecollect", "sysimport", 21L);

		assertTrue(new AcaAutoExecShemeEntrance().execute(dto));

		// 731 is in a MANUAL cost center
		assertEquals(Collections.singletonList("success aca_matusecollect/sysimport 执行成功，引入2条数据。 [1/11/0/2]"), log(dto));
	}

	@Test
	void buildsMaterialAllocationBillsThenAllocatesPublicOnesByTheDriverValues() {
		// Bill 92 is unaudited and bill 93 is in period 30, so neither feeds the allocation. Of
		// the driver bills only 200 counts: 201 is unaudited, 202 is in period 30 and 203 is in
		// cost center 12.
		load("{'cad_costdriver':[{'id':81,'name':'工时'},{'id':82,'name':'机时'}],"
				+ "'aca_matusecollect':[{'id':91,'org':1,'costaccount':21,'period':31,'costcenter':11,'billstatus':'C','entryentity':["
				+ "{'id':911,'material':42,'qty':10,'amount':100,'costdriver':81},{'id':912,'material':41,'qty':4,'amount':50,'costobject':301},"
				+ "{'id':913,'material':42,'qty':3,'amount':9,'costdriver':82},{'id':914,'material':42,'qty':1,'amount':1},"
				+ "{'id':915,'material':42,'qty':7,'amount':70,'costdriver':81}]},"
				+ "{'id':92,'org':1,'costaccount':21,'period':31,'costcenter':11,'billstatus':'A','entryentity':[{'id':921,'material':42,'qty':5,'amount':5,'costdriver':81}]},"
				+ "{'id':93,'org':1,'costaccount':21,'period':30,'costcenter':11,'billstatus':'C','entryentity':[{'id':931,'material':42,'qty':5,'amount':5,'costdriver':81}]}],"
				+ "'aca_matalloc':[{'id':8001,'billno':'OLD','org':1,'costaccount':21,'period':31,'costcenter':11,'material':42,'qty':10,"
				+ "'amount':100,'usetype':'1','alloctype':'1','allocstatus':'1','costdriver':81,'srcentryid':911},"
				+ "{'id':8002,'billno':'CONFIRMED','org':1,'costaccount':21,'period':31,'costcenter':11,'material':42,'qty':7,"
				+ "'amount':70,'usetype':'1','alloctype':'1','allocstatus':'2','costdriver':81,'srcentryid':915}],"
				+ "'sca_diycostdriver':[{'id':200,'org':1,'costcenter':11,'costdriver':81,'period':31,'billstatus':'C',"
				+ "'entryentity':[{'costobject':302,'entryqty':2},{'costobject':301,'entryqty':1}]},"
				+ "{'id':201,'org':1,'costcenter':11,'costdriver':81,'period':31,'billstatus':'A','entryentity':[{'costobject':303,'entryqty':5}]},"
				+ "{'id':202,'org':1,'costcenter':11,'costdriver':81,'period':30,'billstatus':'C','entryentity':[{'costobject':303,'entryqty':5}]},"
				+ "{'id':203,'org':1,'costcenter':12,'costdriver':81,'period':31,'billstatus':'C','entryentity':[{'costobject':303,'entryqty':5}]}]}");
		AutoExecSchemeDTO dto = scheme("aca_matalloc", "import", 21L);
		// Both steps run in one scheme, in this order, so alloc sees the bills that import has
		// just created.
		dto.addStep("aca_matalloc", "alloc");

		assertTrue(new AcaAutoExecShemeEntrance().execute(dto));

		// 911 shares 10 / 100 by driver values 1 (301) and 2 (302): 3.3333 / 33.33, the rest 6.6667 / 66.67 to the last
		assertEquals(Arrays.asList("911|1|1|81|0|10|100|301|3.3333|33.33", "911|1|1|81|0|10|100|302|6.6667|66.67",
				"912|2|1|0|301|4|50|301|4|50", "913|1|0|82|0|3|9|-|-|-", "914|1|0|0|0|1|1|-|-|-", "915|1|2|81|0|7|70|-|-|-"),
				rows("aca_matalloc", "srcentryid,usetype,allocstatus,costdriver,costobject,qty,amount,"
						+ "entryentity.costobject as eobject,entryentity.qty as eqty,entryentity.amount as eamount",
						null, "srcentryid,entryentity.costobject"));
		// The unconfirmed bill 8001 for 911 is replaced by a new one. The confirmed 8002 stays,
		// and 915 gets no new bill.
		assertEquals(Arrays.asList("8002|CONFIRMED"), rows("aca_matalloc", "id,billno", new QFilter("id", "in",
				Arrays.asList(8001L, 8002L)), null));
		// The bill number is generated, so it is read back to build the expected message for
		// driver 82, which has no values in period 31.
		String noValue = rows("aca_matalloc", "billno", new QFilter("srcentryid", "=", 913L), null).get(0);
		assertEquals(Arrays.asList("null aca_matalloc/import 核算组织“核算组织一”导入数据成功。", "success aca_matalloc/import 执行成功。",
				"null aca_matalloc/alloc 核算组织【核算组织一】分配详情：单据“" + noValue + "”的成本动因在本期没有动因值。",
				"success aca_matalloc/alloc 执行成功。"), log(dto));
	}

	@Test
	void allocatesPendingManufacturingFeeBillsPerCostAccountOrSaysItFailed() {
		load("{'aca_mfgfeealloccc':[{'id':101,'org':1,'costaccount':21,'allocstatus':'0','usetype':'1','alloctype':'1'},"
				+ "{'id':102,'org':1,'costaccount':21,'allocstatus':'1','usetype':'1','alloctype':'1'},"
				+ "{'id':103,'org':1,'costaccount':21,'allocstatus':'2','usetype':'1','alloctype':'1'},"
				+ "{'id':104,'org':1,'costaccount':21,'allocstatus':'0','usetype':'2','alloctype':'1'},"
				+ "{'id':105,'org':1,'costaccount':21,'allocstatus':'0','usetype':'1','alloctype':'2'},"
				+ "{'id':106,'org':1,'costaccount':22,'allocstatus':'0','usetype':'2','alloctype':'1'},"
				+ "{'id':107,'org':2,'costaccount':21,'allocstatus':'0','usetype':'1','alloctype':'1'}]}");
		// Two cost accounts give one log line each, in the order they were added.
		AutoExecSchemeDTO dto = scheme("aca_mfgfeealloccc", "alloc", 21L, 22L);

		assertTrue(new AcaAutoExecShemeEntrance().execute(dto));

		// 21: 101 and 102 pending (103 confirmed, 104 direct, 105 manual, 107 other org); 22: only a direct bill
		assertEquals(Arrays.asList("null aca_mfgfeealloccc/alloc 核算组织“核算组织一”、成本账簿“主账簿”成功分配2条数据。",
				"null aca_mfgfeealloccc/alloc 核算组织“核算组织一”、成本账簿“副账簿”自动分配失败。",
				"success aca_mfgfeealloccc/alloc 执行成功。"), log(dto));
		// Stored statuses stay as loaded, even for 101 and 102, which were counted as allocated.
		assertEquals(Arrays.asList("101|0", "102|1", "103|2", "104|0", "105|0", "106|0", "107|0"),
				rows("aca_mfgfeealloccc", "id,allocstatus", null, "id"));
	}

	@Test
	void everyExecutorFailsWithoutOrgsOrWithoutTheRight() {
		// user 8 holds rights, but none for the right app, entity and item together
		load("{'perm_userperm':[{'user':8,'app':'aca','entitynum':'cad_costobject','permitem':'80513208000000ac'},"
				+ "{'user':8,'app':'sca','entitynum':'aca_matalloc','permitem':'47156aff000000ac'},"
				+ "{'user':8,'app':'aca','entitynum':'aca_mfgfeealloccc','permitem':'47156aff000000ac'}],"
				+ "'cad_sysparam':[{'id':33,'org':1,'appnum':'aca','completetype':'OBJECTRULE','matcollectway':'INNERSYSIMPORT'}],"
				+ "'pom_mftorder':[{'id':51,'billno':'MO-1','org':1,'billstatus':'C','treeentryentity':[{'id':511,'material':41,'costcenter':11}]}],"
				+ "'aca_matusecollect':[{'id':91,'org':1,'costaccount':21,'period':31,'costcenter':11,'billstatus':'C',"
				+ "'entryentity':[{'id':911,'material':42,'qty':1,'amount':1}]}]}");
		String[][] steps = {{"cad_costobject", "sysimport"}, {"cad_factnedoutputbill", "sysimport"},
				{"aca_matusecollect", "sysimport"}, {"aca_matalloc", "import"}, {"aca_matalloc", "alloc"},
				{"aca_mfgfeealloccc", "alloc"}};
		for (String[] step : steps) {
			String head = "fail " + step[0] + "/" + step[1] + " ";
			// Built without cost accounts, so no org is given.
			AutoExecSchemeDTO noOrg = scheme(step[0], step[1]);
			assertFalse(new AcaAutoExecShemeEntrance().execute(noOrg), head);
			assertEquals(Collections.singletonList(head + "执行失败：未指定核算组织和成本账簿。"), log(noOrg));

			AutoExecSchemeDTO noPerm = scheme(step[0], step[1]);
			// User 8 is both the org user and the executor, so only the rights differ from the
			// passing tests.
			noPerm.addOrgCostAccountUser(1L, 21L, 8L);
			noPerm.setExecutor(8L);
			assertFalse(new AcaAutoExecShemeEntrance().execute(noPerm), head);
			assertEquals(Collections.singletonList(head + "执行失败：执行人没有该操作的权限。"), log(noPerm));
		}
		// No failing step wrote anything, though work order 51 and collection 91 would have fed
		// them.
		assertTrue(rows("cad_costobject", "id", null, null).isEmpty());
		assertTrue(rows("aca_matalloc", "id", null, null).isEmpty());
	}
}
