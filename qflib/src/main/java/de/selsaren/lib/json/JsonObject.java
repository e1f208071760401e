/*
 * Iterates a wrapped minimal-json object as Members in member order; each value passes through
 * JsonValue.wrap, so nested arrays and objects come back as JsonArray and JsonObject.
 */
package de.selsaren.lib.json;

import java.util.Iterator;

/**
 * A JSON object, iterated as its members in their order.
 */
public class JsonObject extends JsonValue implements Iterable<JsonObject.Member> {

	JsonObject(com.eclipsesource.json.JsonObject object) {
		super(object);
	}

	@Override
	public Iterator<Member> iterator() {
		Iterator<com.eclipsesource.json.JsonObject.Member> it = ((com.eclipsesource.json.JsonObject) value).iterator();
		return new Iterator<Member>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Member next() {
				com.eclipsesource.json.JsonObject.Member member = it.next();
				// Each call to next builds a fresh Member and a fresh wrapper, so two iterations
				// over the same object give distinct objects with the same content.
				return new Member(member.getName(), wrap(member.getValue()));
			}
		};
	}

	/**
	 * A name and its value.
	 */
	public static class Member {

		private final String name;
		private final JsonValue value;

		Member(String name, JsonValue value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public JsonValue getValue() {
			return value;
		}
	}
}
