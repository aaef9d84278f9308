// Stand-in for the platform's log factory (kd.bos.logging.LogFactory): logs print to stderr, {} placeholders filled.
package kd.bos.logging;

public class LogFactory {

	public static Log getLog(Class<?> cls) {
		String name = cls.getSimpleName();
		return new Log() {
			private void print(String level, String msg, Throwable e) {
				System.err.println(level + " " + name + " - " + msg);
				if (e != null) {
					e.printStackTrace();
				}
			}

			@Override
			public void info(String msg) {
				print("INFO", msg, null);
			}

			@Override
			public void warn(String msg) {
				print("WARN", msg, null);
			}

			@Override
			public void error(String msg) {
				print("ERROR", msg, null);
			}

			@Override
			public void error(Throwable e) {
				print("ERROR", String.valueOf(e), e);
			}

			@Override
			public void error(String msg, Throwable e) {
				print("ERROR", msg, e);
			}

			@Override
			public void error(String format, Object... args) {
				String msg = format;
				Throwable e = null;
				for (Object arg : args) {
					e = arg instanceof Throwable ? (Throwable) arg : e;
					msg = msg.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
				}
				print("ERROR", msg, e);
			}
		};
	}
}
