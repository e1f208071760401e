/*
 * Checks the option types whose value holds several strings: a set of names, a map of keys to
 * string lists with a default entry, and a map of keys to upper-cased string arrays with a JSON
 * text form. It also checks a boolean option whose enabled flag follows its value. Where it
 * matters, values are set through an OptionSet layer or restored through a Configuration.
 */
package de.selsaren.lib.option;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsaren.lib.config.Configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The value types that hold more than one value, read through an OptionSet as a program does.
 */
class OptionTypesTest {

	@Test
	void aStringSetTestsMembership() {
		OptionSet set = new OptionSet("s");
		// Entries are split at commas and trimmed; the blank one in between is dropped, leaving de
		// and en.
		set.add(new StringSetOption("langs", " de, ,en "));
		StringSetOption langs = (StringSetOption) set.getOption("langs");
		assertEquals(Set.of("de", "en"), langs.getKeys());
		// Binding "fr" in a layer replaces the whole set, so "de" is no longer a member.
		set.setOption("langs", "fr", "user");
		assertTrue(langs.contains("fr"));
		assertFalse(langs.contains("de"));
		// A null value reads as an empty key set.
		langs.setValue(null);
		assertTrue(langs.getKeys().isEmpty());
	}

	@Test
	void aStringMapHoldsADefaultAndKeyedValues() {
		// The first line, having no '=', is the default value; "\r\n" ends a line like "\n" does;
		// "de=x,y" splits at the given ','; and the bare "en" is a key with no values.
		StringMapOption map = new StringMapOption("m", "any\r\nde=x,y\nen", ',', false);
		assertEquals(List.of("any"), map.getDefaultKeyValue());
		assertEquals(List.of("x", "y"), map.getValueForKey("de"));
		// A key that is not present falls back to the default list.
		assertEquals(List.of("any"), map.getValueForKey("fr"));
		// The bare key gives an empty String array, not a list.
		assertArrayEquals(new String[0], (String[]) map.getValueForKey("en"));
		// A null key sets the default; the value text is rebuilt with the default first and then
		// one key=value line per key.
		map.setValue("fr", "z");
		map.setValue(null, "all");
		map.removeKey("en");
		assertEquals("all\nde=x,y\nfr=z", map.getValue());
		assertEquals(Set.of("de", "fr"), map.getKeys());
		// a bare key and values read as arrays: equal text, equal options
		StringMapOption arrays = new StringMapOption("m", "any\nde=x,y\nen", ',', true);
		assertEquals(arrays, new StringMapOption("m", "any\nde=x,y\nen", ',', true));
		assertEquals(arrays.hashCode(), new StringMapOption("m", "any\nde=x,y\nen", ',', true).hashCode());
	}

	@Test
	void aStringArrayMapNormalisesAndRoundTripsAsJson() {
		Map<String, String[]> tags = new HashMap<>();
		tags.put("web", new String[] { "web-ui_2" });
		// The option stores normalised copies, with letters upper-cased and '-' and '_' dropped,
		// so "web-ui_2" becomes "WEBUI2" in the option while the caller's array is left alone.
		StringArrayMapOption option = new StringArrayMapOption("tags", new String[] { "any" }, tags);
		assertArrayEquals(new String[] { "web-ui_2" }, tags.get("web"), "the caller's map stays as it is");
		assertArrayEquals(new String[] { "X" }, new StringArrayMapOption("t", new String[0], Map.of("a", new String[] { "x" })).getValueForKey("a"));
		// Text values are split at ',' before normalising: "a-b,c" gives "AB" and "C"; a key that
		// is not present gives the default "ANY".
		option.setValue("swing", "a-b,c");
		assertArrayEquals(new String[] { "AB", "C" }, option.getValueForKey("swing"));
		assertArrayEquals(new String[] { "ANY" }, option.getValueForKey("other"));

		// The text form is a JSON array holding the default array, then an object of the keyed
		// arrays; reading it back gives an equal option.
		String json = option.getValueAsString();
		assertTrue(json.startsWith("[[\"ANY\"],{"), json);
		StringArrayMapOption copy = new StringArrayMapOption("tags", new String[0], new HashMap<>());
		copy.setValue(copy.getValueFromString(json));
		assertEquals(option.toString(), copy.toString());
		assertEquals(option, copy);
		assertEquals(option.hashCode(), copy.hashCode());
		// toString lists the default, then key=array pairs, here swing before web.
		assertEquals("[ANY];swing=[AB, C];web=[WEBUI2]", copy.toString());

		// Cut-off JSON throws; well-formed JSON of another shape gives an empty map; a plain
		// String is no map and is refused.
		assertThrows(RuntimeException.class, () -> option.getValueFromString("[[\"A\"],"));
		assertTrue(((Map<?, ?>) option.getValueFromString("{\"a\":1}")).isEmpty(), "a wrong layout gives no entries");
		assertThrows(IllegalArgumentException.class, () -> option.setValue("text"));
	}

	@Test
	void aTogglingOptionMirrorsItsValueAndIsSaved() {
		OptionSet set = new OptionSet("t");
		set.add(new TogglingOption("auto", false));
		Configuration config = new Configuration();
		// Registered so that the value bound in the "user" layer is stored on unregistering and
		// reaches the fresh set.
		config.registerAs(set, "t");
		TogglingOption auto = (TogglingOption) set.getOption("auto");
		set.setOption("auto", true, "user");
		// Setting the value through the layer also turns the enabled flag on.
		assertTrue(auto.isEnabled());
		config.unregisterAs(set, "t", false);

		OptionSet fresh = new OptionSet("t");
		fresh.add(new TogglingOption("auto", false));
		config.registerAs(fresh, "t");
		assertTrue(((TogglingOption) fresh.getOption("auto")).isEnabled());
		// Null is refused and the flag keeps its state; setEnabled works the other way and changes
		// the value.
		assertThrows(IllegalArgumentException.class, () -> auto.setValue(null));
		assertTrue(auto.isEnabled(), "a rejected value leaves the flag");
		auto.setEnabled(false);
		assertEquals(false, auto.getValue(), "the flag's setter sets the value");
		// A null name is refused at construction.
		assertThrows(IllegalArgumentException.class, () -> new TogglingOption(null, true));
	}
}
