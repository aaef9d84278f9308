// Stand-in for the platform's operation result (kd.bos.entity.operate.result.OperationResult).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private final List<Object> successPkIds = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	public boolean isSuccess() {
		return validateResult.getValidateErrors().isEmpty();
	}

	public void addError(String message) {
		if (validateResult.getValidateErrors().isEmpty()) {
			validateResult.getValidateErrors().add(new ValidateResult());
		}
		validateResult.getValidateErrors().get(0).getAllErrorInfo().add(new OperateErrorInfo(message));
	}
}
