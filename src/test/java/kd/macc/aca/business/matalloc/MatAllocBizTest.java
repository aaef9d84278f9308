/*
 * Checks that getCommonAllocBills returns, in ascending id order, the material allocation bills of
 * one cost account and period that have a cost driver, use type '1' and an allocation status other
 * than '2'.
 */
package kd.macc.aca.business.matalloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.macc.aca.business.support.DbTestBase;

class MatAllocBizTest extends DbTestBase {

	@Test
	void findsPublicUnconfirmedBillsWithDriverOfAccountAndPeriod() {
		load("{'aca_matalloc':["
				+ "{'id':1,'costaccount':10,'period':201,'usetype':'1','allocstatus':'0','costdriver':5},"
				+ "{'id':2,'costaccount':10,'period':201,'usetype':'1','allocstatus':'0'},"
				+ "{'id':3,'costaccount':10,'period':201,'usetype':'2','allocstatus':'0','costdriver':5},"
				+ "{'id':4,'costaccount':10,'period':201,'usetype':'1','allocstatus':'2','costdriver':5},"
				+ "{'id':5,'costaccount':10,'period':202,'usetype':'1','allocstatus':'1','costdriver':5},"
				+ "{'id':6,'costaccount':10,'period':201,'usetype':'1','allocstatus':'1','costdriver':6}]}");

		// Bill 2 lacks a driver, 3 has use type '2', 4 has status '2' and 5 is in the other
		// period, which leaves 1 and 6.
		assertEquals(java.util.Arrays.asList(1L, 6L), MatAllocBiz.getCommonAllocBills(10L, 201L));
		assertTrue(MatAllocBiz.getCommonAllocBills(0L, 201L).isEmpty());
	}
}
