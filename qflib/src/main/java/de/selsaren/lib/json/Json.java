package de.selsaren.lib.json;

import java.util.Map;

/**
 * Builds and parses JSON values.
 */
public final class Json {

	private Json() {
	}

	/**
	 * @throws com.eclipsesource.json.ParseException If the text is no JSON.
	 */
	public static JsonValue parse(String text) {
		return JsonValue.wrap(com.eclipsesource.json.Json.parse(text));
	}

	/**
	 * A JSON array of the strings.
	 */
	public static JsonValue value(String[] values) {
		return new JsonArray(com.eclipsesource.json.Json.array(values));
	}

	/**
	 * A JSON object mapping each key to the array of its strings.
	 */
	public static JsonValue value(Map<String, String[]> map) {
		com.eclipsesource.json.JsonObject object = new com.eclipsesource.json.JsonObject();
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			object.add(entry.getKey(), com.eclipsesource.json.Json.array(entry.getValue()));
		}
		return new JsonObject(object);
	}
}
