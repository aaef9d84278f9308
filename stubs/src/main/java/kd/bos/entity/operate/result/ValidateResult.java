// Stand-in for the platform's validation result (kd.bos.entity.operate.result.ValidateResult).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {

	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}
}
