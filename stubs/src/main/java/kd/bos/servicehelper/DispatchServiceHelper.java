// Stand-in for the platform's micro-service dispatch (kd.bos.servicehelper.DispatchServiceHelper): the class named for
// "cloud.app.service" in kd-services.properties, its public method of that name with that many parameters.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DispatchServiceHelper {

	public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
		Properties services = new Properties();
		try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/kd-services.properties")) {
			services.load(in);
			String cls = services.getProperty(cloud + "." + app + "." + service);
			if (cls == null) {
				throw new IllegalArgumentException("no service " + cloud + "." + app + "." + service);
			}
			// The class comes from the properties file and is run in this process, with a new
			// instance for each call; the platform instead dispatches the call to the named
			// service of that cloud and app.
			for (Method m : Class.forName(cls).getMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == params.length) {
					return m.invoke(Class.forName(cls).getDeclaredConstructor().newInstance(), params);
				}
			}
			throw new IllegalArgumentException("no method " + method + " in " + cls);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
