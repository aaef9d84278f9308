/*
 * Checks that getUsedMatGroupStandard lists each group standard once for the given org, taken only
 * from enabled rows with status 'C'.
 */
package kd.macc.aca.business.subelemat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.macc.aca.business.support.DbTestBase;

class SubElementAndMatBizTest extends DbTestBase {

	@Test
	void distinctGroupStandardsOfAuditedEnabledRowsOfTheOrg() {
		load("{'aca_subelementandmat':["
				+ "{'id':1,'org':1,'status':'C','enable':true,'groupstandard':31},"
				+ "{'id':2,'org':1,'status':'C','enable':true,'groupstandard':31},"
				+ "{'id':3,'org':1,'status':'C','enable':true,'groupstandard':32},"
				+ "{'id':4,'org':1,'status':'C','enable':true},"
				+ "{'id':5,'org':1,'status':'A','enable':true,'groupstandard':33},"
				+ "{'id':6,'org':1,'status':'C','enable':false,'groupstandard':34},"
				+ "{'id':7,'org':2,'status':'C','enable':true,'groupstandard':35}]}");

		// Rows 1 and 2 share 31, row 4 has none, 5 is not status 'C', 6 is disabled and 7 belongs
		// to another org, which leaves 31 and 32.
		assertEquals(Arrays.asList(31L, 32L), new SubElementAndMatBiz().getUsedMatGroupStandard(1L));
		assertTrue(new SubElementAndMatBiz().getUsedMatGroupStandard(0L).isEmpty());
	}
}
