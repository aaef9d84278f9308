// Stand-in for the platform's validation results (kd.bos.entity.operate.result.ValidateResultCollection).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

	private final List<ValidateResult> errors = new ArrayList<>();

	public List<ValidateResult> getValidateErrors() {
		return errors;
	}
}
