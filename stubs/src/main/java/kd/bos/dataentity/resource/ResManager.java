// Stand-in for the platform's multi-language resources (kd.bos.dataentity.resource.ResManager): the text as written.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
