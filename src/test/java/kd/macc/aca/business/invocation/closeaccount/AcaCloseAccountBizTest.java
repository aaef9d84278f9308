/*
 * Exercises closing and reopening a period through AcaCloseAccountBiz, built from one parameter
 * with calculation org 1, cost account 10 and a chosen manufacturing org and period. Each call
 * returns a map of failure messages keyed by calc org, manufacturing org and cost account joined
 * with '&', such as "1&2&10"; an empty map means success. The closing table is read back after
 * each call to check what was stored.
 */
package kd.macc.aca.business.invocation.closeaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.support.DbTestBase;
import kd.macc.aca.common.closeaccount.AcaCloseAccountParam;

class AcaCloseAccountBizTest extends DbTestBase {

	/**
	 * The display names are fixed, so messages show these names whatever manuOrg is passed; the
	 * no-result case below names the first factory although manuOrg is 3.
	 */
	private static AcaCloseAccountBiz biz(long manuOrg, long period) {
		AcaCloseAccountParam p = new AcaCloseAccountParam();
		p.setCalOrg(1L);
		p.setManuOrg(manuOrg);
		p.setCostAccount(10L);
		p.setClosePeriod(period);
		p.setCalOrgName("核算组织");
		p.setManuOrgName("工厂");
		p.setCostAccountName("主账簿");
		return new AcaCloseAccountBiz(Collections.singletonList(p));
	}

	private static DynamicObjectCollection closed() {
		return QueryServiceHelper.query("aca_closeaccounttable", "calorg,manuorg,closeperiod", null);
	}

	@Test
	void closesPeriodsInTurnAndRefusesTwiceOrWithoutResult() {
		load("{'bos_org':[{'id':1,'name':'核算组织'},{'id':2,'name':'工厂'},{'id':3,'name':'二厂'}],"
				+ "'cad_costobject':[{'id':100,'manuorg':2},{'id':101,'manuorg':3}],"
				+ "'aca_calcresult':[{'id':500,'org':1,'costaccount':10,'period':201,'costobject':100},"
				+ "{'id':501,'org':1,'costaccount':10,'period':202,'costobject':100}]}");

		assertTrue(biz(2L, 201L).doCloseAccount().isEmpty());
		assertEquals(201L, closed().get(0).getLong("closeperiod"));
		Map<String, String> again = biz(2L, 201L).doCloseAccount();
		assertEquals("生产组织“工厂”和成本账簿“主账簿”下的“当前期间”已关账。", again.get("1&2&10"));

		// Closing period 202 after 201 leaves a single record whose period moves forward, rather
		// than adding a second row.
		assertTrue(biz(2L, 202L).doCloseAccount().isEmpty());
		assertEquals(1, closed().size());
		assertEquals(202L, closed().get(0).getLong("closeperiod"));

		// Cost object 101 belongs to org 3 and has no calculation result, so the close is refused
		// and the table keeps its one record.
		Map<String, String> noResult = biz(3L, 202L).doCloseAccount();
		assertEquals("核算组织“核算组织”和生产组织“工厂”下未进行成本计算。", noResult.get("1&3&10"));
		assertEquals(1, closed().size());
	}

	@Test
	void undoDeletesTheRecordOrSaysItWasNeverClosed() {
		load("{'aca_closeaccounttable':[{'id':9,'calorg':1,'manuorg':2,'costaccount':10,'closeperiod':201}]}");

		assertTrue(biz(2L, 201L).undoCloseAccount().isEmpty());
		assertTrue(closed().isEmpty());
		assertEquals("生产组织“工厂”和成本账簿“主账簿”当前期间未关账。", biz(2L, 201L).undoCloseAccount().get("1&2&10"));
	}
}
