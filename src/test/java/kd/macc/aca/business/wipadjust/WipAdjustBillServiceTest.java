/*
 * Runs WipAdjustBillService against a database filled from JSON before each test, covering the
 * life of a WIP adjustment bill. The tests push its entries and sub-items out as cost adjustment
 * bills and write the new bill ids back, turn START and END bills into calculation results and
 * reverse those changes, clear links, and unaudit or delete linked cost adjustment bills. Shared
 * fixture strings describe org 1 and its reference data. Helpers build bill heads and flatten
 * stored numbers and ids into space-joined strings, so each assertion compares one string. Tests
 * that need the platform to refuse an unaudit or delete change the table in the database and undo
 * the change in a finally block.
 */
package kd.macc.aca.business.wipadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.support.DbTestBase;

class WipAdjustBillServiceTest extends DbTestBase {

	private final WipAdjustBillService service = new WipAdjustBillService();

	/** Org 1, cost centers 21/22, cost account 10, May 2024, currency with 2 price decimals, sub-element 71 is material. */
	private static final String BASE = "'bos_org':[{'id':1}],'bos_costcenter':[{'id':21,'accountorg':1},{'id':22,'accountorg':1}],"
			+ "'cal_bd_costaccount':[{'id':10,'calorg':1}],'bd_currency':[{'id':1,'priceprecision':2}],"
			+ "'bd_period':[{'id':201,'begindate':'2024-05-01','enddate':'2024-05-31'}],"
			+ "'cad_subelement':[{'id':71,'type':'001'},{'id':72,'type':'002'}],"
			+ "'cad_costobject':[{'id':100,'material':301,'auxpty':401,'bomversion':501,'producenum':50},{'id':101,'material':311}]";

	/** Head of a WIP adjustment bill of org 1, account 10, May 2024, currency 1. */
	private static String wip(long id, long costCenter, long costObject, String more) {
		// The extra text goes right before the closing brace, so callers begin it with a comma or
		// pass an empty string; billno becomes 'WIP-' plus the id, for example WIP-1000.
		return "{'id':" + id + ",'billno':'WIP-" + id + "','billstatus':'C','org':1,'costcenter':" + costCenter
				+ ",'costaccount':10,'period':201,'bookdate':'2024-05-31','currency':1,'costobject':" + costObject + more + "}";
	}

	/**
	 * Loads full bills with their entries by primary key; these serve as input to the service and
	 * to read back what it wrote.
	 */
	private static DynamicObject[] loadWip(Long... ids) {
		return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("aca_wipadjustbill"));
	}

	private static DynamicObject[] costAdjustBills() {
		DynamicObject[] bills = BusinessDataServiceHelper.load("cal_costadjust_subentity", "id", null);
		// Sorting by creation type gives a fixed order that does not depend on storage: 'D1' comes
		// before 'WW-A1', and 'X' after 'WW-A4'.
		Arrays.sort(bills, (a, b) -> a.getString("createtype").compareTo(b.getString("createtype")));
		return bills;
	}

	private static DynamicObject calcResult(long costCenter, long costObject) {
		DynamicObject[] r = BusinessDataServiceHelper.load("aca_calcresult", "id", new QFilter[] {
				new QFilter("costcenter", "=", costCenter), new QFilter("costobject", "=", costObject) });
		// Exactly one result must exist for the cost center and cost object pair, so a duplicate
		// created by the service fails here.
		assertEquals(1, r.length);
		return r[0];
	}

	/** Plain text of a number without trailing zeros; "null" when empty. */
	private static String n(DynamicObject row, String field) {
		BigDecimal v = row.getBigDecimal(field);
		// Stripping zeros and then printing plainly makes 120.00 read as "120" rather than
		// "1.2E+2", so expected strings do not depend on the stored scale.
		return v == null ? "null" : v.stripTrailingZeros().toPlainString();
	}

	/**
	 * Order of the fields in the calculation-result assertions: end adjustment quantity and
	 * amount, period and year cumulative completion quantity and amount, the two unit costs, and
	 * the two shares.
	 */
	private static final String[] SUMS = { "endadjqty", "endadjamt", "sumcomqty", "sumcomamount", "yearsumcomqty",
			"yearsumcomamount", "sumcomunitcost", "yearsumcomunitcost", "sumcomuse", "yearsumcomuse" };

	private static String nums(DynamicObject row, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			// A separator is added only after something has been written, so the result has no
			// leading space.
			sb.append(sb.length() == 0 ? "" : " ").append(n(row, f));
		}
		return sb.toString();
	}

	/** Ids of references (0 when empty), joined by spaces. */
	private static String ids(DynamicObject row, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			sb.append(sb.length() == 0 ? "" : " ").append(row.getLong(f));
		}
		return sb.toString();
	}

	@Test
	void pushesOneNegatedCostAdjustBillPerCreateTypeWithTheLatestCompletionRecordAndDimensions() {
		// The dimension setting of cost account 10 lists productnum, which is why the pushed entry
		// carries cost object 100's producenum of 50.
		load("{" + BASE + ",'cad_costcalcdimension':[{'id':1,'costaccount':10,'entryentity':[{'field':'productnum'}]}],"
				+ "'aca_wipadjustbill':[" + wip(1000, 21, 100, ",'material':301,'matauxpty':401,'unit':601,'entryentity':["
				+ "{'id':11,'seq':1,'element':61,'subelement':71,'adjustamt':120},"
				+ "{'id':12,'seq':2,'element':62,'subelement':72,'adjustamt':0,'outsourcetype':'A'},"
				+ "{'id':13,'seq':3,'element':62,'subelement':72,'adjustamt':-30.5,'outsourcetype':'A'}]") + "],"
				// completions of cost object 100: the latest one up to the period end wins
				+ "'cad_factnedoutputbill':["
				+ "{'id':51,'org':1,'costcenter':21,'appnum':'aca','bookdate':'2024-05-20','sourcebillentry':7001,'entryentity':[{'costobject':100,'qty':5}]},"
				+ "{'id':52,'org':1,'costcenter':21,'appnum':'aca','bookdate':'2024-05-28','sourcebillentry':7002,'entryentity':[{'costobject':100,'qty':3}]},"
				+ "{'id':53,'org':1,'costcenter':21,'appnum':'aca','bookdate':'2024-06-02','sourcebillentry':7003,'entryentity':[{'costobject':100,'qty':9}]}],"
				+ "'cal_costrecord_subentity':["
				+ "{'id':81,'billno':'CR-1','calorg':1,'costaccount':10,'bookdate':'2024-05-20','entry':[{'id':811,'bizbillentryid':7001,'warehouse':901}]},"
				+ "{'id':82,'billno':'CR-2','calorg':1,'storageorgunit':1,'costaccount':10,'bookdate':'2024-05-28','entry':["
				+ "{'id':821,'bizbillentryid':7002,'warehouse':902,'location':911,'lot':'L2','assist':402}]},"
				+ "{'id':83,'billno':'CR-3','calorg':1,'costaccount':10,'bookdate':'2024-06-02','entry':[{'id':831,'bizbillentryid':7003,'warehouse':903}]}]}");

		// Bill 1000 has one nonzero entry without an outsourcing type (11) and one of type 'A'
		// (13); entry 12 has amount 0 and is skipped.
		Map<String, String> msg = service.pushWipAdjustBill(Collections.singleton(1L), Collections.singletonList(1000L));

		// On success the map holds only the 'success' key.
		assertEquals(Collections.singletonMap("success", "下推成功!"), msg);
		DynamicObject[] bills = costAdjustBills();
		// One bill is made per creation type: entry 11 goes to 'D1' and entry 13 to 'WW-A1'.
		assertEquals(2, bills.length);
		DynamicObject d1 = bills[0];
		DynamicObject ww = bills[1];
		// The head copies org, cost account, period and currency from the WIP bill and records
		// bill 1000 as its source; the other values are what the service sets for status, business
		// type, difference type, source system and bill type.
		assertEquals("D1 C A B B cal_costadjust_subentity_BT_S 1000 1 10 201 1", String.join(" ", d1.getString("createtype"),
				d1.getString("billstatus"), d1.getString("biztype"), d1.getString("difftype"), d1.getString("srcsys"),
				d1.getString("billtype"), ids(d1, "srcbillid", "calorg", "costaccount", "period", "currency")));
		assertEquals("WW-A1", ww.getString("createtype"));
		assertEquals(1, d1.getDynamicObjectCollection("entryentity").size());
		DynamicObject e1 = d1.getDynamicObjectCollection("entryentity").get(0);
		// Amounts are negated, so 120 becomes -120; productnum 50 comes from the cost object.
		assertEquals("-120 50", nums(e1, "adjustamt", "productnum"));
		// the record of the completion of 2024-05-28 (not the earlier one, nor the one after the period)
		assertEquals("301 501 601 61 71 21 11 1 902 911 402 82 821", ids(e1, "material", "mversion", "baseunit", "costelement",
				"costsubelement", "ecostcenter", "srcbillentryid", "storageorgunit", "warehouse", "location", "assist",
				"invbillid", "invbillentryid"));
		// The completion used has source entry 7002, which matches cost record CR-2, entry 821;
		// that entry supplies warehouse 902, location 911, lot L2, auxiliary property 402 and
		// storage org 1. srcentryseq is the seq of entry 11.
		assertEquals("L2 CR-2 WIP-1000 1", e1.getString("lot") + " " + e1.getString("invbillnum") + " "
				+ e1.getString("srcbillnum") + " " + e1.getInt("srcentryseq"));
		DynamicObjectCollection wwRows = ww.getDynamicObjectCollection("entryentity");
		assertEquals(1, wwRows.size());
		// The WW bill holds only entry 13, with its -30.5 turned into 30.5.
		assertEquals("30.5 13", n(wwRows.get(0), "adjustamt") + " " + wwRows.get(0).getLong("srcbillentryid"));

		// Each WIP entry now stores the id and number of the bill it was pushed to; zero entry 12
		// stays unlinked and reads as id 0 with an empty number.
		List<String> links = new ArrayList<>();
		for (DynamicObject r : loadWip(1000L)[0].getDynamicObjectCollection("entryentity")) {
			links.add(r.getLong("subadjustid") + " " + r.getString("subadjustbillno"));
		}
		assertEquals(Arrays.asList(d1.getPkValue() + " " + d1.getString("billno"), "0 ",
				ww.getPkValue() + " " + ww.getString("billno")), links);
	}

	@Test
	void pushesSubItemRowsByOutsourceTypeWithoutCompletionAndNothingWhenAllAmountsAreZero() {
		// Here the only main entry has amount 0, while the sub-items carry outsourcing types B, C,
		// D and X.
		load("{" + BASE + ",'aca_wipadjustbill':[" + wip(1000, 21, 100, ",'material':301,'matauxpty':401,'unit':601,"
				+ "'entryentity':[{'id':11,'element':61,'subelement':71,'adjustamt':0}],'subitementry':["
				+ "{'id':21,'seq':1,'sitemelement':61,'sitemsubelement':71,'sitemadjamt':8,'sitemoutsourcetype':'B'},"
				+ "{'id':22,'seq':2,'sitemelement':61,'sitemsubelement':71,'sitemadjamt':0,'sitemoutsourcetype':'B'},"
				+ "{'id':23,'seq':3,'sitemelement':62,'sitemsubelement':72,'sitemadjamt':-2,'sitemoutsourcetype':'C'},"
				+ "{'id':24,'seq':4,'sitemelement':62,'sitemsubelement':72,'sitemadjamt':3,'sitemoutsourcetype':'D'},"
				+ "{'id':25,'seq':5,'sitemelement':62,'sitemsubelement':72,'sitemadjamt':4,'sitemoutsourcetype':'X'}]") + "]}");

		// With every main entry at zero, the push returns an empty map rather than a success
		// message, and it creates no bill.
		assertTrue(service.pushWipAdjustBill(Collections.singleton(1L), Collections.singletonList(1000L)).isEmpty());
		assertEquals(0, costAdjustBills().length);

		// Sub-items are pushed one bill per outsourcing type, with amounts negated: B's 8 becomes
		// WW-A2 -8, C's -2 becomes WW-A3 2, D's 3 becomes WW-A4 -3, and type X appears unchanged
		// as the creation type. Row 22, with amount 0, is skipped.
		Map<String, String> msg = service.pushWipSubItemAdjustBill(Collections.singleton(1L), Collections.singletonList(1000L));

		assertEquals(Collections.singletonMap("success", "下推成功!"), msg);
		DynamicObject[] bills = costAdjustBills();
		List<String> got = new ArrayList<>();
		for (DynamicObject b : bills) {
			DynamicObject e = b.getDynamicObjectCollection("entryentity").get(0);
			got.add(b.getString("createtype") + " " + n(e, "adjustamt") + " " + e.getLong("srcbillentryid") + " "
					+ e.getLong("costsubelement") + " " + e.getLong("assist") + " " + e.getLong("warehouse"));
		}
		// without a completion, the aux property is the bill's own and no warehouse is known
		assertEquals(Arrays.asList("WW-A2 -8 21 71 401 0", "WW-A3 2 23 72 401 0", "WW-A4 -3 24 72 401 0",
				"X -4 25 72 401 0"), got);

		// The sorted bills WW-A2, WW-A3, WW-A4 and X line up with sub-items 21, 23, 24 and 25; row
		// 22 keeps id 0.
		List<String> links = new ArrayList<>();
		for (DynamicObject r : loadWip(1000L)[0].getDynamicObjectCollection("subitementry")) {
			links.add(r.getLong("sitemadjustid") + " " + r.getString("sitemadjustbillno"));
		}
		assertEquals(Arrays.asList(bills[0].getPkValue() + " " + bills[0].getString("billno"), "0 ",
				bills[1].getPkValue() + " " + bills[1].getString("billno"), bills[2].getPkValue() + " " + bills[2].getString("billno"),
				bills[3].getPkValue() + " " + bills[3].getString("billno")), links);
	}

	@Test
	void startBillCreatesCalcResultWithMaterialRowsPerSubEntryOtherRowsPerSubElementAndFinalRow() {
		// Sub-element 71 has material type '001' and 72 has '002'; the first entry splits into two
		// sub-entries whose amounts, 60 and 40, add up to its 100.
		load("{" + BASE + ",'aca_wipadjustbill':[" + wip(2000, 21, 100, ",'adjusttype':'START','adjustqty':4,'entryentity':["
				+ "{'element':61,'subelement':71,'adjustamt':100,'subentryentity':["
				+ "{'submaterial':302,'version':502,'auxpty':403,'calckeycol':81,'submatadjqty':2,'submatadjamt':60,"
				+ "'subitemjson_tag':'[{\"selement\":61,\"ssubelement\":71,\"sadjustamt\":35},{\"selement\":62,\"ssubelement\":72,\"sadjustamt\":25}]'},"
				+ "{'submaterial':303,'submatadjqty':1,'submatadjamt':40}]},"
				+ "{'element':62,'subelement':72,'adjustamt':30},"
				+ "{'element':61,'subelement':71,'adjustamt':5}]") + "]}");

		// START bill 2000 has no result yet, so one is created for cost center 21 and cost object
		// 100, with the bill's org, account, period and currency.
		service.toCalcResult(Collections.singletonList(2000L));

		DynamicObject res = calcResult(21, 100);
		assertEquals("1 10 201 1 C", ids(res, "org", "costaccount", "period", "currency") + " " + res.getString("billstatus"));
		assertFalse(res.getString("billno").isEmpty());
		List<String> got = new ArrayList<>();
		for (DynamicObject r : res.getDynamicObjectCollection("entryentity")) {
			got.add(String.join(" ", r.getString("type"), r.getString("feetype"), r.getString("relaproducttype"),
					ids(r, "relacostobject", "subelement", "submaterial", "submatversion", "subauxpty", "calckeycol",
							"material", "matversion"), nums(r, "startadjqty", "startadjamt", "endadjamt")));
		}
		// Each sub-entry of the first entry gives a materialFee row with its sub-material,
		// version, auxiliary property and key column, where blank ones read 0. Every other entry
		// gives one mfgFee row, including the last one, which has material sub-element 71 but no
		// sub-entries. Material 301 and version 501 come from cost object 100. The final row holds
		// the bill's quantity 4 and the amount 60+40+30+5 = 135.
		assertEquals(Arrays.asList("detail materialFee C 100 71 302 502 403 81 301 501 2 60 0",
				"detail materialFee C 100 71 303 0 0 0 301 501 1 40 0",
				"detail mfgFee C 100 72 0 0 0 0 301 501 0 30 0",
				"detail mfgFee C 100 71 0 0 0 0 301 501 0 5 0",
				"finalResult  C 100 0 0 0 0 0 0 0 4 135 0"), got);
		DynamicObjectCollection rows = res.getDynamicObjectCollection("entryentity");
		// The JSON text of the first sub-entry becomes two sub-detail rows with start amounts 35
		// and 25; the second sub-entry has no JSON and so has no sub-details.
		DynamicObjectCollection sub = rows.get(0).getDynamicObjectCollection("subdetail");
		assertEquals("61 71 35 0|62 72 25 0", ids(sub.get(0), "selement", "ssubelement") + " "
				+ nums(sub.get(0), "spdstartadjamt", "spdsumcomamt") + "|" + ids(sub.get(1), "selement", "ssubelement") + " "
				+ nums(sub.get(1), "spdstartadjamt", "spdsumcomamt"));
		assertTrue(rows.get(1).getDynamicObjectCollection("subdetail").isEmpty());
	}

	@Test
	void endBillsReplaceAdjustmentsOfExistingResultAndDeductThemFromCumulativeCompletion() {
		// Result 3000 already holds end adjustments 9 and 99, period cumulative 10/300 and year
		// cumulative 30/900 on its material row; the final row holds 5/350 and 15/1050.
		load("{" + BASE + ",'aca_calcresult':[{'id':3000,'org':1,'costaccount':10,'costcenter':21,'period':201,"
				+ "'costobject':100,'currency':1,'entryentity':["
				+ "{'type':'detail','relaproducttype':'C','subelement':71,'submaterial':302,'submatversion':502,'subauxpty':403,"
				+ "'calckeycol':81,'endadjqty':9,'endadjamt':99,'sumcomqty':10,'sumcomamount':300,'yearsumcomqty':30,"
				+ "'yearsumcomamount':900,'subdetail':[{'selement':61,'ssubelement':71,'spdendadjamt':7,'spdsumcomamt':200,'spdyearcomamt':600}]},"
				+ "{'type':'detail','relaproducttype':'C','subelement':72,'sumcomqty':10,'sumcomamount':50,'yearsumcomqty':30,'yearsumcomamount':150},"
				+ "{'type':'finalResult','relaproducttype':'C','sumcomqty':5,'sumcomamount':350,'yearsumcomqty':15,'yearsumcomamount':1050}]}],"
				+ "'aca_wipadjustbill':[" + wip(2100, 21, 100, ",'adjusttype':'END','adjustqty':2,'entryentity':["
				+ "{'element':61,'subelement':71,'adjustamt':36,'subentryentity':["
				+ "{'submaterial':302,'version':502,'auxpty':403,'calckeycol':81,'submatadjqty':2,'submatadjamt':24,"
				+ "'subitemjson_tag':'[{\"selement\":61,\"ssubelement\":71,\"sadjustamt\":20},{\"selement\":62,\"ssubelement\":72,\"sadjustamt\":4}]'},"
				+ "{'submaterial':303,'submatadjqty':1,'submatadjamt':12}]},"
				+ "{'element':62,'subelement':72,'adjustamt':15}]") + ","
				+ wip(2101, 21, 101, ",'adjusttype':'END','adjustqty':1,'entryentity':[{'element':62,'subelement':72,'adjustamt':8}]") + "]}");

		// Bill 2100 updates result 3000; bill 2101, for cost object 101, has no result and gets a
		// new one.
		service.toCalcResult(Arrays.asList(2100L, 2101L));

		DynamicObjectCollection rows = calcResult(21, 100).getDynamicObjectCollection("entryentity");
		// Three stored rows plus one appended for sub-material 303. The bill's figures replace the
		// old end adjustment (9/99 becomes 2/24) and are subtracted from the stored totals: 300-24
		// = 276, 900-24 = 876, 10-2 = 8, 30-2 = 28.
		assertEquals(4, rows.size());
		// 276/8, 876/28 at 2 decimals; shares against the final row's 3 and 13
		assertEquals("2 24 8 276 28 876 34.5 31.29 2.6666666667 2.1538461538", nums(rows.get(0), SUMS));
		// The 72 row takes amount 15 with no quantity: 50-15 = 35 and 150-15 = 135, unit costs are
		// 35/10 = 3.5 and 135/30 = 4.5, and the shares are 10/3 and 30/13 at ten decimals.
		assertEquals("0 15 10 35 30 135 3.5 4.5 3.3333333333 2.3076923077", nums(rows.get(1), SUMS));
		// The final row takes the bill's quantity 2 and the amount 24+12+15 = 51: 5-2 = 3, 350-51
		// = 299, 15-2 = 13, 1050-51 = 999, with unit costs 299/3 = 99.67 and 999/13 = 76.85; its
		// own shares are 0.
		assertEquals("2 51 3 299 13 999 99.67 76.85 0 0", nums(rows.get(2), SUMS));
		assertEquals("detail materialFee 303", rows.get(3).getString("type") + " " + rows.get(3).getString("feetype") + " "
				+ rows.get(3).getLong("submaterial"));
		// The new row starts from zero, so its totals are the negated adjustment, -1 and -12,
		// giving unit cost 12 and shares -1/3 and -1/13.
		assertEquals("1 12 -1 -12 -1 -12 12 12 -0.3333333333 -0.0769230769", nums(rows.get(3), SUMS));
		DynamicObjectCollection sub = rows.get(0).getDynamicObjectCollection("subdetail");
		assertEquals(2, sub.size());
		// The existing sub-detail's end amount of 7 is replaced by 20, which is taken off 200 and
		// 600; the 72 sub-detail of 4 is new and so starts at -4.
		assertEquals("20 180 580", nums(sub.get(0), "spdendadjamt", "spdsumcomamt", "spdyearcomamt"));
		assertEquals("72 4 -4 -4", sub.get(1).getLong("ssubelement") + " " + nums(sub.get(1), "spdendadjamt", "spdsumcomamt", "spdyearcomamt"));

		DynamicObjectCollection created = calcResult(21, 101).getDynamicObjectCollection("entryentity");
		assertEquals(2, created.size());
		// A zero quantity gives unit cost 0 rather than a division, as in this mfgFee row of 8
		// with no quantity; material 311 belongs to cost object 101.
		assertEquals("mfgFee 311 0 8 0 -8 0 -8 0 0 0 0", created.get(0).getString("feetype") + " "
				+ created.get(0).getLong("material") + " " + nums(created.get(0), SUMS));
		// The new final row has quantity 1 and amount 8, so its unit cost is 8; its shares are 0.
		assertEquals("finalResult 1 8 -1 -8 -1 -8 8 8 0 0", created.get(1).getString("type") + " "
				+ nums(created.get(1), SUMS));
	}

	@Test
	void updateCalcResultBillClearsStartOrAddsEndAdjustmentsBackOnTheBillsResultsOnly() {
		// Every result gets the same rows: a detail row holding start adjustment 3/33, end
		// adjustment 2/24 and cumulative 8/276 and 28/876, and a final row with end adjustment
		// 2/30.
		String result = "'costaccount':10,'period':201,'currency':1,'entryentity':["
				+ "{'type':'detail','relaproducttype':'C','startadjqty':3,'startadjamt':33,'endadjqty':2,'endadjamt':24,"
				+ "'sumcomqty':8,'sumcomamount':276,'yearsumcomqty':28,'yearsumcomamount':876,"
				+ "'subdetail':[{'spdstartadjamt':6,'spdendadjamt':20,'spdsumcomamt':180,'spdyearcomamt':580}]},"
				+ "{'type':'finalResult','relaproducttype':'C','endadjqty':2,'endadjamt':30,'sumcomqty':3,'sumcomamount':270,"
				+ "'yearsumcomqty':13,'yearsumcomamount':900}]}";
		load("{" + BASE + ",'aca_calcresult':[{'id':3000,'org':1,'costcenter':21,'costobject':100," + result + ","
				+ "{'id':3001,'org':1,'costcenter':22,'costobject':100," + result + ","
				+ "{'id':3002,'org':1,'costcenter':22,'costobject':101," + result + "],"
				+ "'aca_wipadjustbill':[" + wip(2000, 21, 100, "") + "," + wip(2001, 22, 101, "") + "]}");
		// The bills have no entries, so the values below come from the stored result rows alone;
		// the bills decide which results are touched.
		DynamicObject[] bills = loadWip(2000L, 2001L);

		// START clears the start adjustments on the detail row and its sub-details, while end
		// adjustments and totals stay.
		service.updateCalcResultBill(bills, "START");

		DynamicObject detail = calcResult(21, 100).getDynamicObjectCollection("entryentity").get(0);
		assertEquals("null null 2 24 8 276", nums(detail, "startadjqty", "startadjamt", "endadjqty", "endadjamt", "sumcomqty", "sumcomamount"));
		assertEquals("null 20", nums(detail.getDynamicObjectCollection("subdetail").get(0), "spdstartadjamt", "spdendadjamt"));

		// END adds each end adjustment back into the totals and then clears it: 8+2 = 10, 276+24 =
		// 300, 28+2 = 30, 876+24 = 900, with unit costs 300/10 and 900/30 and shares 10/5 and
		// 30/15.
		service.updateCalcResultBill(bills, "END");

		for (long[] key : new long[][] { { 21, 100 }, { 22, 101 } }) {
			DynamicObjectCollection rows = calcResult(key[0], key[1]).getDynamicObjectCollection("entryentity");
			assertEquals("null null 10 300 30 900 30 30 2 2", nums(rows.get(0), SUMS));
			// Final row: 3+2 = 5, 270+30 = 300, 13+2 = 15, 900+30 = 930, with unit costs 300/5 =
			// 60 and 930/15 = 62.
			assertEquals("null null 5 300 15 930 60 62 0 0", nums(rows.get(1), SUMS));
			// Sub-detail: 180+20 = 200 and 580+20 = 600.
			assertEquals("null 200 600", nums(rows.get(0).getDynamicObjectCollection("subdetail").get(0),
					"spdendadjamt", "spdsumcomamt", "spdyearcomamt"));
		}
		// cost center 22 with cost object 100 belongs to no bill: untouched
		DynamicObject other = calcResult(22, 100).getDynamicObjectCollection("entryentity").get(0);
		assertEquals("3 33 2 24 8 276", nums(other, "startadjqty", "startadjamt", "endadjqty", "endadjamt", "sumcomqty", "sumcomamount"));
	}

	@Test
	void updateWipAdjustInfoUnlinksEntriesAndSubItems() {
		load("{" + BASE + ",'aca_wipadjustbill':[" + wip(1000, 21, 100, ",'entryentity':[{'adjustamt':5,'subadjustid':901,"
				+ "'subadjustbillno':'CA-1'}],'subitementry':[{'sitemadjamt':2,'sitemadjustid':902,'sitemadjustbillno':'CA-2'}]") + "]}");

		// Clearing touches only the link id and bill number of entries and sub-items; amounts 5
		// and 2 stay.
		service.updateWipAdjustInfo(loadWip(1000L));

		DynamicObject bill = loadWip(1000L)[0];
		DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
		DynamicObject item = bill.getDynamicObjectCollection("subitementry").get(0);
		// The double spaces come from the emptied bill numbers.
		assertEquals("0  5 0  2", entry.getLong("subadjustid") + " " + entry.getString("subadjustbillno") + " "
				+ n(entry, "adjustamt") + " " + item.getLong("sitemadjustid") + " " + item.getString("sitemadjustbillno")
				+ " " + n(item, "sitemadjamt"));
	}

	/**
	 * Cost adjustment bills 901, 903 and 904 are audited and 902 is not. WIP bill 1000 links 901
	 * from an entry and 902 from a sub-item, 1001 links 903, and 1002 links nothing; 904 belongs
	 * to no WIP bill.
	 */
	private static final String LINKED = "'cal_costadjust_subentity':[{'id':901,'billstatus':'C'},{'id':902,'billstatus':'A'},"
			+ "{'id':903,'billstatus':'C'},{'id':904,'billstatus':'C'}],'aca_wipadjustbill':["
			+ wip(1000, 21, 100, ",'entryentity':[{'subadjustid':901},{'subadjustid':0}],'subitementry':[{'sitemadjustid':902}]") + ","
			+ wip(1001, 21, 100, ",'entryentity':[{'subadjustid':903}]") + "," + wip(1002, 21, 100, ",'entryentity':[{}]") + "]";

	/**
	 * Maps each stored cost adjustment bill id to its status, so a missing id shows that the bill
	 * was deleted.
	 */
	private static Map<Long, String> costAdjustStatus() {
		Map<Long, String> m = new HashMap<>();
		for (DynamicObject r : QueryServiceHelper.query("cal_costadjust_subentity", "id,billstatus", null)) {
			m.put(r.getLong("id"), r.getString("billstatus"));
		}
		return m;
	}

	@Test
	void unauditsAuditedLinkedBillsAndReportsWipBillsWhoseLinkedBillStaysAudited() {
		load("{" + LINKED + "}");
		List<ExtendedDataEntity> all = new ArrayList<>();
		for (DynamicObject b : loadWip(1000L, 1001L, 1002L)) {
			all.add(new ExtendedDataEntity(b));
		}
		// the platform refuses to unaudit bill 903 (as for a locked bill)
		DB.execute(DBRoute.of("cal"), "ALTER TABLE t_cal_costadjust_subentity ADD CONSTRAINT t_test_locked903 "
				+ "CHECK (fid <> 903 OR fbillstatus = 'C')");
		// The finally block drops the constraint even when the assertion fails, so it never stays
		// on the table after this test.
		try {
			// Unaudit succeeds for 901 and fails on 903, so only WIP bill 1001 is reported; 902 is
			// already unaudited and 904 is not linked.
			assertEquals(Collections.singleton(1001L), service.unauditCostAdjustBill(all));
		} finally {
			DB.execute(DBRoute.of("cal"), "ALTER TABLE t_cal_costadjust_subentity DROP CONSTRAINT t_test_locked903");
		}
		Map<Long, String> status = costAdjustStatus();
		assertEquals("A A C C", status.get(901L) + " " + status.get(902L) + " " + status.get(903L) + " " + status.get(904L));

		// every linked bill already unaudited: nothing to do
		assertTrue(service.unauditCostAdjustBill(all.subList(0, 1)).isEmpty());
		// None of the stored statuses change.
		assertEquals(status, costAdjustStatus());
	}

	@Test
	void deletesLinkedBillsAndReportsWipBillsWhoseLinkedBillRemains() {
		load("{" + LINKED + "}");
		// the platform keeps bill 903 (as for a bill that may not be deleted)
		DB.execute(DBRoute.of("cal"), "CREATE RULE t_test_keep903 AS ON DELETE TO t_cal_costadjust_subentity "
				+ "WHERE old.fid = 903 DO INSTEAD NOTHING");
		// As above, the finally block removes the rule whatever the outcome.
		try {
			// Bill 1002 links no cost adjustment bill, so nothing is deleted and no bill is
			// reported.
			assertTrue(service.deleteCostAudit(loadWip(1002L)).isEmpty());
			assertEquals(4, costAdjustStatus().size());
			// 901 and 902 are deleted whatever their status and 903 stays, so 1001 is reported.
			assertEquals(Collections.singleton(1001L), service.deleteCostAudit(loadWip(1000L, 1001L, 1002L)));
		} finally {
			DB.execute(DBRoute.of("cal"), "DROP RULE t_test_keep903 ON t_cal_costadjust_subentity");
		}
		// Only the kept 903 and the unlinked 904 remain.
		assertEquals(new HashSet<>(Arrays.asList(903L, 904L)), costAdjustStatus().keySet());
	}
}
