/*
 * Wraps an eclipsesource JSON array held in the inherited value field. Elements are unwrapped when
 * added and wrapped again each time they are read.
 */
package de.selsaren.lib.json;

import java.util.Iterator;

/**
 * A JSON array.
 */
public class JsonArray extends JsonValue implements Iterable<JsonValue> {

	public JsonArray() {
		this(new com.eclipsesource.json.JsonArray());
	}

	JsonArray(com.eclipsesource.json.JsonArray array) {
		super(array);
	}

	private com.eclipsesource.json.JsonArray array() {
		return (com.eclipsesource.json.JsonArray) value;
	}

	public JsonArray add(JsonValue element) {
		array().add(element.value);
		return this;
	}

	public JsonValue get(int index) {
		return wrap(array().get(index));
	}

	public int size() {
		return array().size();
	}

	@Override
	public Iterator<JsonValue> iterator() {
		Iterator<com.eclipsesource.json.JsonValue> it = array().iterator();
		return new Iterator<JsonValue>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public JsonValue next() {
				// Each call wraps the element anew, so the same element yields a different wrapper
				// every time it is read.
				return wrap(it.next());
			}
		};
	}
}
