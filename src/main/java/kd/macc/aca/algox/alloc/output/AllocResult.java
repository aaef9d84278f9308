/*
 * Collects, per bill id, why the bill could not be allocated; insertion order is kept and a
 * repeated id keeps only the latest reason.
 */
package kd.macc.aca.algox.alloc.output;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 分配结果：未能分配的单据及原因
 */
public class AllocResult {
	private final Map<Long, String> reasonMap = new LinkedHashMap<>();

	/** 单据id -> 未分配的原因 */
	public Map<Long, String> getReasonMap() {
		return reasonMap;
	}

	public void addReason(Long billId, String reason) {
		reasonMap.put(billId, reason);
	}
}
