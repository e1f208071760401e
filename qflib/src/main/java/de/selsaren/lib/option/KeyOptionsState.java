package de.selsaren.lib.option;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The shortcuts of the key options: those in use, and those typed into edits but not yet taken
 * ("potentially in use", by option name), so that clashes can be found.
 */
public class KeyOptionsState {

	private static final KeyOptionsState instance = new KeyOptionsState();

	private final Set<KeyOption> inUse = new HashSet<>();
	private final Map<String, KeyOption> potentiallyInUse = new HashMap<>();

	public static KeyOptionsState instance() {
		return instance;
	}

	public synchronized void addHotkeyToInUse(KeyOption hotkey) {
		inUse.add(hotkey);
	}

	/**
	 * @param hotkey Equal to the entry to remove: same option name and value.
	 */
	public synchronized void removeHotkeyFromInUse(KeyOption hotkey) {
		inUse.remove(hotkey);
	}

	public synchronized void addHotkeyToPotentiallyInUse(KeyOption hotkey) {
		potentiallyInUse.put(hotkey.getName(), hotkey);
	}

	public synchronized void removeHotkeyFromPotentiallyInUse(String optionName) {
		potentiallyInUse.remove(optionName);
	}

	public synchronized void resetHotkeysPotentiallyInUse() {
		potentiallyInUse.clear();
	}
}
