// Stand-in for the platform's operation options (kd.bos.dataentity.OperateOption).
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String key, String value) {
		variables.put(key, value);
	}
}
