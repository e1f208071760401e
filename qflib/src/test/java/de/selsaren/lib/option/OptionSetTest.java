/*
 * Builds a small option tree with the app helper and works it the way a program does. The tests
 * cover typed reads with defaults, "/" paths into nested sets, a base set for names not found, and
 * named layers of which the topmost binding decides a value. They also cover pushed values that
 * sit above all layers, and saving to a Configuration, a map or a serialized stream. Each test
 * starts from a fresh app() tree, so no state passes between tests, and the last one checks which
 * bad values and calls raise errors and which are just ignored.
 */
package de.selsaren.lib.option;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsaren.lib.config.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The jobs of an OptionSet as a program uses them: build, look up, layer, push, save and restore,
 * copy, and the errors the model checks.
 */
class OptionSetTest {

	/** A set "app" with a string, a boolean, a choice and a nested set "sub" holding "depth". */
	static OptionSet app() {
		OptionSet sub = new OptionSet("sub");
		sub.add(new ChoiceOption("depth", 2, true, 3));
		OptionSet set = new OptionSet("app");
		set.add(new StringOption("title", "Hello"));
		set.add(new BooleanOption("wrap", true));
		set.add(new NestedOption("sub", sub));
		return set;
	}

	@Test
	void buildLookUpAndReadTyped() {
		OptionSet set = app();
		assertEquals("Hello", set.getString("title", "x"));
		assertTrue(set.getBoolean("wrap", false));
		// A "/" path steps into the set held by the NestedOption "sub".
		assertEquals(2, set.getInt("sub/depth", -1));
		assertEquals(7, set.getInt("title", 7), "a value of another type gives the default");
		assertEquals("none", set.getValue("missing", "none"));
		assertNull(set.getOption("sub/"), "a trailing '/' is no path");
		// getFile on a String option gives the default, here null.
		assertNull(set.getFile("title", null));

		OptionSet user = new OptionSet("user");
		// Only "title" exists in "user", so it shadows the base while "wrap" is read from "app".
		user.setBase(set);
		user.add(new StringOption("title", "Mine"));
		assertEquals("Mine", user.getString("title", null));
		assertTrue(user.getBoolean("wrap", false), "names not found are asked of the base");

		// Adding under a name that is already present replaces that option.
		set.add(new StringOption("title", "Replaced"));
		assertEquals("Replaced", set.getString("title", null));
		// Renaming keeps the option and changes the name it is found under.
		set.renameOption("title", "heading");
		assertEquals("heading", set.getOption("heading").getName());
		set.remove("heading");
		set.remove("wrap");
		set.remove("sub");
		assertTrue(set.isEmpty());
		// With no options left, the listing is the empty string.
		assertEquals("", set.listOptions());
	}

	@Test
	void layersDecideTheValueTopmostFirst() {
		OptionSet set = app();
		// Each call binds the value in the named layer; here "user" ranks above "site", so its
		// value shows and getLayerBound names the layer that decided it.
		set.setOption("title", "Site", "site");
		set.setOption("title", "User", "user");
		assertEquals("User", set.getString("title", null));
		assertEquals("user", set.getLayerBound("title").getFirst());

		set.setOption("title", "Site2", "site");
		assertEquals("User", set.getString("title", null), "a lower layer does not override");
		// getOptions lists the options bound in one layer; "site" binds only "title", so that
		// option is first.
		Option[] site = set.getOptions("site");
		assertEquals("Site2", site[0].getValue());
		// A path binds the nested "depth" in layer "deep", and the unknown name passes without an
		// error.
		set.setOption("sub/depth", 3, "deep");
		set.setOption("unknown", "x", "deep");
		assertEquals(3, set.getOptions("deep")[0].getValue());
		assertEquals("User", set.getString("title", null), "the layer's options are copies");

		// Unbinding from "user" uncovers the next layer down, and removing "site" leaves the
		// option's own default "Hello".
		set.unsetOption("title", "user");
		assertEquals("Site2", set.getString("title", null));
		set.removeLayer("site");
		assertEquals("Hello", set.getString("title", null));

		// addLayer binds a whole map of values at once, and removing the layer undoes all of them.
		set.addLayer("project", Map.of("wrap", false));
		assertFalse(set.getBoolean("wrap", true));
		set.removeLayer("project");
		assertTrue(set.getBoolean("wrap", false));

		// a new default under a layer that binds the option shows once the layer goes
		set.setOption("title", "User", "user");
		// The "default" layer takes the new value, but "user" still ranks above it until that
		// layer is removed.
		set.setOption("title", "New", "default");
		assertEquals("User", set.getString("title", null));
		set.removeLayer("user");
		assertEquals("New", set.getString("title", null));
	}

	@Test
	void directChangesAreWrittenIntoTheBoundLayerAndObserved() {
		OptionSet set = app();
		List<Object> seen = new ArrayList<>();
		Option title = set.getOption("title");
		// The observer records the value at each notification: setOption notifies on its own,
		// while a direct setValue shows only after notifyObservers.
		title.addObserver((o, arg) -> seen.add(((Option) o).getValue()));
		set.setOption("title", "User", "user");
		// The direct change goes into the layer that binds "title", here "user", so it survives
		// when the higher layer "top" is added and removed.
		title.setValue("Typed");
		title.notifyObservers();
		assertEquals(List.of("User", "Typed"), seen);

		set.setOption("title", "Top", "top");
		set.removeLayer("top");
		assertEquals("Typed", set.getString("title", null), "kept in the 'user' layer");
		// Unbinding it from "user" falls back to the default.
		set.unsetOption("title", "user");
		assertEquals("Hello", set.getString("title", null));
	}

	@Test
	void pushedValuesOverrideLayersUntilPopped() {
		OptionSet set = app();
		set.setOption("title", "User", "user");
		// Pushes stack: each pop uncovers the value below, and a layer change made meanwhile shows
		// once all pushes are popped.
		set.pushOption("title", "Tmp1");
		set.pushOption("title", "Tmp2");
		set.setOption("title", "User2", "user");
		assertEquals("Tmp2", set.getString("title", null));
		set.popOption("title");
		assertEquals("Tmp1", set.getString("title", null));
		set.popOption("title");
		assertEquals("User2", set.getString("title", null));
		set.popOption("title");
		assertEquals("User2", set.getString("title", null), "a pop without push changes nothing");
		assertEquals("User2", set.getLayerBound("title").getSecond(), "pushed values stay out of layers");
	}

	@Test
	void savedToAConfigurationAndRestoredIntoAFreshSet() {
		Configuration config = new Configuration();
		OptionSet set = app();
		// Registering binds the set to the configuration under "app"; the values set afterwards
		// are stored there when unregistering with false.
		config.registerAs(set, "app");
		set.getOption("title").setValue("Saved");
		set.getOption("wrap").setValue(false);
		set.getOption("sub/depth").setValue(3);
		config.unregisterAs(set, "app", false);

		// A fresh tree of the same shape takes the stored values on registering, down to the
		// nested set.
		OptionSet fresh = app();
		config.registerAs(fresh, "app");
		assertEquals("Saved", fresh.getString("title", null));
		assertFalse(fresh.getBoolean("wrap", true));
		assertEquals(3, fresh.getInt("sub/depth", -1), "the nested set is saved as app.sub");

		// A set with no options still gets every stored name, as StringOptions, so the boolean
		// reads back as the text "false".
		OptionSet empty = new OptionSet("app");
		config.registerAs(empty, "app");
		assertEquals("Saved", empty.getString("title", null), "unknown names become StringOptions");
		assertEquals("false", empty.getString("wrap", null));
	}

	@Test
	void savedToAMapAndRestored() {
		OptionSet set = app();
		// The map snapshots the current values; restoring brings back "Hello" and true over the
		// later changes, including a null title.
		Map<String, Object> saved = set.saveToMap();
		set.getOption("title").setValue(null);
		set.getOption("wrap").setValue(false);
		set.restoreFromMap(saved);
		assertEquals("Hello", set.getString("title", null));
		assertTrue(set.getBoolean("wrap", false));
	}

	@Test
	void aCloneIsIndependentDownToNestedSets() {
		OptionSet set = app();
		// The clone copies the nested set too, so changing depth in the copy leaves 2 in the
		// original.
		OptionSet copy = (OptionSet) set.clone();
		copy.getOption("title").setValue("Copy");
		copy.getOption("sub/depth").setValue(1);
		assertEquals("Hello", set.getString("title", null));
		assertEquals(2, set.getInt("sub/depth", -1));
		assertNotSame(set.getOption("sub").getValue(), copy.getOption("sub").getValue());

		// pushed values and layers of the copy stay its own
		set.setOption("wrap", false, "user");
		copy = (OptionSet) set.clone();
		// The copy's push and its "user" binding stay in the copy; the original still shows its
		// own "user" values, with wrap bound to false.
		copy.pushOption("title", "Pushed");
		copy.setOption("wrap", true, "user");
		set.setOption("title", "User", "user");
		assertEquals("User", set.getString("title", null));
		assertEquals(false, set.getLayerBound("wrap").getSecond());
	}

	@Test
	void serializedAndReadBackWithLayers() throws Exception {
		OptionSet set = app();
		set.setOption("title", "User", "user");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The set goes through Java serialization into a byte array and is read back from it.
			out.writeObject(set);
		}
		OptionSet read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (OptionSet) in.readObject();
		}
		assertEquals("User", read.getString("title", null));
		assertEquals(2, read.getInt("sub/depth", -1));
		assertEquals("user", read.getLayerBound("title").getFirst(), "the layers came along");
		// After reading, a direct change plus notification reaches the "user" layer, which shows
		// that the set observes its options again.
		read.getOption("title").setValue("Direct");
		read.getOption("title").notifyObservers();
		assertEquals("Direct", read.getLayerBound("title").getSecond(), "the set observes its options again");
	}

	@Test
	void errorsTheModelChecks() {
		OptionSet set = app();
		Option wrap = set.getOption("wrap");
		// A BooleanOption refuses null while null is not allowed and refuses a String; a numeric
		// ChoiceOption refuses the text "2".
		assertThrows(IllegalArgumentException.class, () -> wrap.setValue(null), "null where nullOK is off");
		assertThrows(IllegalArgumentException.class, () -> wrap.setValue("yes"), "a bad value for a typed option");
		assertThrows(IllegalArgumentException.class, () -> set.getOption("sub/depth").setValue("2"));
		// checkValue answers false instead of throwing, and the failed setters left the Boolean
		// value in place.
		assertFalse(wrap.checkValue(null, "yes"));
		assertTrue(wrap.getValue() instanceof Boolean);
		wrap.setNullOK(true);
		wrap.setValue(null);

		// An unknown layer gives an empty array, and unbinding in an unknown layer or in "default"
		// leaves "Hello".
		assertArrayEquals(new Option[0], set.getOptions("unknown"));
		set.unsetOption("title", "unknown");
		set.unsetOption("title", "default");
		assertEquals("Hello", set.getString("title", null));
		// The "default" layer cannot be removed; removing an unknown one gives null.
		assertThrows(IllegalArgumentException.class, () -> set.removeLayer("default"));
		assertNull(set.removeLayer("unknown"));
		// A supplier that throws is skipped when the flag is false, and its exception passes out
		// when the flag is true.
		set.add(() -> {
			throw new IllegalStateException("class not loaded");
		}, false);
		assertThrows(IllegalStateException.class, () -> set.add(() -> {
			throw new IllegalStateException("class not loaded");
		}, true));
	}
}
