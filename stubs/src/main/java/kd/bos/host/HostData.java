// Host side of the platform stand-in (used by the example and the tests): saves bills written as JSON,
// {"entity": [{"id": 1, "field": value, "entryentity": [{...}]}]} with references by id, and empties every table.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostData {

	public static void loadJson(String json) {
		JSONObject all = JSON.parseObject(json, Feature.OrderedField);
		for (Map.Entry<String, Object> bills : all.entrySet()) {
			for (Object bill : (JSONArray) bills.getValue()) {
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(bills.getKey());
				fill(obj, (JSONObject) bill);
				SaveServiceHelper.save(new DynamicObject[] {obj});
			}
		}
	}

	private static void fill(DynamicObject obj, JSONObject values) {
		for (Map.Entry<String, Object> v : values.entrySet()) {
			if (v.getValue() instanceof JSONArray) {
				for (Object row : (JSONArray) v.getValue()) {
					fill(obj.getDynamicObjectCollection(v.getKey()).addNew(), (JSONObject) row);
				}
			} else {
				obj.set(v.getKey(), v.getValue());
			}
		}
	}

	public static void loadFile(String path) {
		try {
			loadJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void clearAll() {
		StringBuilder tables = new StringBuilder();
		for (Map<String, Object> t : DB.query("SELECT tablename FROM pg_tables WHERE schemaname = 'public'")) {
			tables.append(tables.length() == 0 ? "" : ", ").append(t.get("tablename"));
		}
		if (tables.length() > 0) {
			DB.execute(null, "TRUNCATE " + tables);
		}
	}
}
