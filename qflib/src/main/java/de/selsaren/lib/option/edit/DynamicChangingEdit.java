package de.selsaren.lib.option.edit;

/**
 * An edit whose value decides which of the other edits of its group are shown or needed.
 */
public interface DynamicChangingEdit {

	/**
	 * Shows, hides or changes the other edits after the value. The group calls it once all its
	 * members exist.
	 */
	void updateOptions();
}
