package de.selsaren.lib.json;

/**
 * A JSON value. The parsing and writing is handed on to minimal-json, whose value this wraps.
 */
public class JsonValue {

	final com.eclipsesource.json.JsonValue value;

	JsonValue(com.eclipsesource.json.JsonValue value) {
		this.value = value;
	}

	static JsonValue wrap(com.eclipsesource.json.JsonValue value) {
		if (value.isArray()) {
			return new JsonArray(value.asArray());
		}
		if (value.isObject()) {
			return new JsonObject(value.asObject());
		}
		return new JsonValue(value);
	}

	/**
	 * @throws UnsupportedOperationException If this is no array.
	 */
	public JsonArray asArray() {
		value.asArray();
		return (JsonArray) this;
	}

	/**
	 * @throws UnsupportedOperationException If this is no object.
	 */
	public JsonObject asObject() {
		value.asObject();
		return (JsonObject) this;
	}

	/**
	 * @throws UnsupportedOperationException If this is no string.
	 */
	public String asString() {
		return value.asString();
	}

	/**
	 * The compact JSON text.
	 */
	@Override
	public String toString() {
		return value.toString();
	}
}
