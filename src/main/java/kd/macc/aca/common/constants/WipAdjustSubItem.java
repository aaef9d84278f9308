/*
 * Plain bean for one element of the subitemjson_tag JSON array: cost element id, cost sub-element
 * id and adjusted amount. Each field is nullable, and its accessors do no conversion or checking.
 */
package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * 在产品成本调整单子分录的分部分项调整（字段 subitemjson_tag 的 JSON 数组元素）
 */
public class WipAdjustSubItem {

	/** 成本要素 */
	private Long selement;
	/** 成本子要素 */
	private Long ssubelement;
	/** 调整金额 */
	private BigDecimal sadjustamt;

	public Long getSelement() {
		return selement;
	}

	public void setSelement(Long selement) {
		this.selement = selement;
	}

	public Long getSsubelement() {
		return ssubelement;
	}

	public void setSsubelement(Long ssubelement) {
		this.ssubelement = ssubelement;
	}

	public BigDecimal getSadjustamt() {
		return sadjustamt;
	}

	public void setSadjustamt(BigDecimal sadjustamt) {
		this.sadjustamt = sadjustamt;
	}
}
