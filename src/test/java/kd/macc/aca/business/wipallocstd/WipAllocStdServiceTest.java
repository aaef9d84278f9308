/*
 * Checks WipAllocStdService's rules for allowing calculation by component list. A cost center's
 * own audited cost object rule decides; without one, the org-level rule that has no cost center
 * decides. Type 'RO' passes and 'PO' is refused, while the org-level overload needs every audited
 * rule of the org to be 'RO'. Each check returns null when calculation is allowed and a message
 * otherwise, and getAllowAssemblyCC gives the set of enabled cost centers that pass.
 */
package kd.macc.aca.business.wipallocstd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.macc.aca.business.support.DbTestBase;

class WipAllocStdServiceTest extends DbTestBase {

	/**
	 * Four cost centers of org 1; 24 is disabled and so never appears in the allowed sets below.
	 */
	private static final String CENTERS = "'bos_costcenter':["
			+ "{'id':21,'name':'一车间','accountorg':1,'status':'C','enable':true},"
			+ "{'id':22,'name':'二车间','accountorg':1,'status':'C','enable':true},"
			+ "{'id':23,'name':'三车间','accountorg':1,'status':'C','enable':true},"
			+ "{'id':24,'name':'停用','accountorg':1,'status':'C','enable':false}]";

	@Test
	void allowsAssemblyByCostCenterRuleOrElseTheOrgRule() {
		load("{'cad_costobjectrule':[{'id':1,'accountorg':1,'costcenter':21,'status':'C','biztype':'RO'},"
				+ "{'id':2,'accountorg':1,'costcenter':22,'status':'C','biztype':'PO'},"
				+ "{'id':3,'accountorg':1,'status':'C','biztype':'RO'}]}");

		assertNull(WipAllocStdService.isAllowAssemblyByOrgCc(1L, 21L, "一车间", "001"));
		// Cost center 23 has no rule of its own and falls back to org-level rule 3.
		assertNull(WipAllocStdService.isAllowAssemblyByOrgCc(1L, 23L, "三车间", "001"));
		assertEquals("成本中心“二车间”对应的成本核算对象规则未应用“工单法”计算方法，不能设置“按组件清单计算”。",
				WipAllocStdService.isAllowAssemblyByOrgCc(1L, 22L, "二车间", "001"));
		// The sub-element type is checked even for a cost center that passes: empty and '002' are
		// refused, while '001' is accepted.
		assertEquals("成本子要素类型为空。", WipAllocStdService.isAllowAssemblyByOrgCc(1L, 21L, "一车间", ""));
		assertEquals("成本子要素类型不为物料。", WipAllocStdService.isAllowAssemblyByOrgCc(1L, 21L, "一车间", "002"));
		// Org 2 has no rules at all.
		assertEquals("未获取到核算组织-成本中心成本核算对象规则。", WipAllocStdService.isAllowAssemblyByOrgCc(2L, 21L, "一车间", "001"));

		// With no cost center given, cost center 22's 'PO' rule alone is enough to refuse org 1.
		assertEquals("成本中心为空时，存在成本核算对象规则未应用“工单法”计算方法，不能设置“按组件清单计算”。",
				WipAllocStdService.isAllowAssemblyByOrgCc(1L, "001"));
		assertFalse(WipAllocStdService.isCostObjectRuleAllRoType(1L));
	}

	@Test
	void orgLevelFormAllowsWhenEveryRuleIsWorkOrderMethod() {
		load("{'cad_costobjectrule':[{'id':1,'accountorg':1,'costcenter':21,'status':'C','biztype':'RO'},"
				+ "{'id':2,'accountorg':1,'status':'C','biztype':'RO'},{'id':3,'accountorg':1,'status':'A','biztype':'PO'}]}");

		// Rule 3 is 'PO' but has status 'A', so it is ignored and every remaining rule is 'RO'.
		assertNull(WipAllocStdService.isAllowAssemblyByOrgCc(1L, "001"));
		assertEquals("成本子要素类型不为物料。", WipAllocStdService.isAllowAssemblyByOrgCc(1L, "003"));
		assertEquals("未获取到核算组织-成本中心成本核算对象规则。", WipAllocStdService.isAllowAssemblyByOrgCc(2L, "001"));
		assertTrue(WipAllocStdService.isCostObjectRuleAllRoType(1L));
	}

	@Test
	void assemblyCostCentersFollowTheRules() {
		// Cost center 22 has its own 'PO' rule and 24 is disabled, which leaves 21 and 23 under
		// the org's 'RO' rule.
		assertAssemblyCostCenters("{'id':1,'accountorg':1,'costcenter':22,'status':'C','biztype':'PO'},"
				+ "{'id':2,'accountorg':1,'status':'C','biztype':'RO'}", 21L, 23L);
		// The org rule is 'PO', so only 23 is allowed, through its own 'RO' rule.
		assertAssemblyCostCenters("{'id':3,'accountorg':1,'status':'C','biztype':'PO'},"
				+ "{'id':4,'accountorg':1,'costcenter':23,'status':'C','biztype':'RO'}", 23L);
		// the org-level work-order rule read before a cost center's other rule leaves that cost center out too
		assertAssemblyCostCenters("{'id':5,'accountorg':1,'status':'C','biztype':'RO'},"
				+ "{'id':6,'accountorg':1,'costcenter':22,'status':'C','biztype':'PO'}", 21L, 23L);
		// nor does it keep the org's cost centers when another org-level rule is not work-order method
		assertAssemblyCostCenters("{'id':7,'accountorg':1,'status':'C','biztype':'RO'},"
				+ "{'id':8,'accountorg':1,'status':'C','biztype':'PO'},{'id':9,'accountorg':1,'costcenter':23,'status':'C','biztype':'RO'}", 23L);
	}

	/**
	 * Clears the data itself because one test calls it several times, while the reset in the base
	 * class runs once per test.
	 */
	private static void assertAssemblyCostCenters(String rules, Long... expected) {
		kd.bos.host.HostData.clearAll();
		load("{" + CENTERS + ",'cad_costobjectrule':[" + rules + "]}");
		assertEquals(new HashSet<>(Arrays.asList(expected)), WipAllocStdService.getAllowAssemblyCC(1L));
	}
}
