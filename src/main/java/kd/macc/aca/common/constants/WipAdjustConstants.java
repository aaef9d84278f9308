/*
 * Holds constants for cost adjustment bills: the bill type code of pushed-down bills and an
 * unmodifiable set holding one material sub-element type code.
 */
package kd.macc.aca.common.constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 在产品成本调整单常量
 */
public class WipAdjustConstants {

	/** 下推生成的成本调整单的单据类型编码 */
	public static final String BILLTYPE = "cal_costadjust_subentity_BT_S";

	/** 物料类的成本子要素类型 */
	public static final Set<String> MAT_SUBELE_TYPES = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("001")));

	private WipAdjustConstants() {
	}
}
