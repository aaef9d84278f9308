/*
 * A small stand-in for the log detail of an auto-execution scheme step of the cost-accounting base app (cad),
 * written from its callers: what one step (entity + operation) reported.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SchemeLogDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String result;
	private final String entity;
	private final String operKey;
	private final String detail;
	private final List<SchemeLogSubDetail> subDetails;

	public SchemeLogDetail(String result, String entity, String operKey, String detail,
			List<SchemeLogSubDetail> subDetails) {
		this.result = result;
		this.entity = entity;
		this.operKey = operKey;
		this.detail = detail;
		this.subDetails = subDetails == null ? new ArrayList<>() : subDetails;
	}

	/** 执行结果，可为 null（过程明细） */
	public String getResult() {
		return result;
	}

	public String getEntity() {
		return entity;
	}

	public String getOperKey() {
		return operKey;
	}

	public String getDetail() {
		return detail;
	}

	public List<SchemeLogSubDetail> getSubDetails() {
		return subDetails;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(result == null ? "-" : result).append("] ")
				.append(entity).append('/').append(operKey).append(": ").append(detail);
		for (SchemeLogSubDetail sub : subDetails) {
			sb.append("\n    ").append(sub);
		}
		return sb.toString();
	}
}
