// Stand-in for the platform's operation error (kd.bos.entity.operate.result.OperateErrorInfo).
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

	private final String message;

	public OperateErrorInfo(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
