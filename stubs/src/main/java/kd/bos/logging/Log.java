// Stand-in for the platform's log (kd.bos.logging.Log).
package kd.bos.logging;

public interface Log {

	void info(String msg);

	void warn(String msg);

	void error(String msg);

	void error(Throwable e);

	void error(String msg, Throwable e);

	void error(String format, Object... args);
}
