/*
 * Decodes AWT input-event modifier bit masks into key and mouse-button flags, encodes them back
 * into one int, and splits them into key-only or button-only copies. The int constructor runs the
 * legacy decoding before the extended one, so extended bits can set a flag again after the legacy
 * pass has cleared it. Mouse buttons are held in two places, the three named fields and the
 * mouseButtonsDown array, and the button queries and asSwingModifiers combine both. keyModifiers
 * and mouseButtonModifiers make a shallow clone and then clear the half they do not want.
 */
package de.selsaren.lib.gui;

import de.selsaren.lib.log.QFLogger;

import java.awt.event.InputEvent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@ToString
@AllArgsConstructor
@EqualsAndHashCode
@Builder
public class EventModifiers implements Cloneable {
	private static final QFLogger logger = new QFLogger(
			"de.selsaren.lib.gui.EventModifiers");
	/**
	 * Size of mouseButtonsDown; index i from 3 to 19 maps onto bit i + 11, so the highest bit used
	 * is 30 and every mask stays positive.
	 */
	private static final int MAX_MOUSE_BUTTONS = 20;
	/**
	 * Lombok generates isShiftDown and the other key getters, but the hand-written methods below
	 * replace the three button getters, since Lombok skips a getter that already exists.
	 */
	@Getter
	private boolean leftMouseButtonDown, middleMouseButtonDown,
			rightMouseButtonDown, shiftDown, ctrlDown, metaDown, altDown,
			altGrDown;
	/**
	 * Indexed by button number from zero; the int constructor only fills indexes 3 and up, while
	 * the builder or all-args constructor can set any slot. Builder.Default gives a built instance
	 * a fresh all-false array when none is supplied.
	 */
	@NonNull
	@Builder.Default
	boolean[] mouseButtonsDown = new boolean[MAX_MOUSE_BUTTONS];

	public EventModifiers(int swingModifiers) {
		// The level check means the log entry is only built when level 7 logging is on; every
		// method uses the same guard.
		if (logger.level >= 7) {
			logger.lvlBuild(7, "EventModifiers(int)", 68)
					.addDetail("swingModifiers", swingModifiers).log();
		}
		// Must be allocated before decoding, because the extended pass loops over its length and
		// writes into it.
		this.mouseButtonsDown = new boolean[MAX_MOUSE_BUTTONS];
		setFlagsBasedOnSwingModifiers(swingModifiers);
	}

	public boolean isLeftMouseButtonDown() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isLeftMouseButtonDown()", 82).log();
		}
		// True if either the named flag or array slot 0 is set, so an instance built with only the
		// array filled still reports the button.
		return leftMouseButtonDown || this.isMouseButtonDown(0);
	}

	public boolean isMiddleMouseButtonDown() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isMiddleMouseButtonDown()", 90).log();
		}
		return middleMouseButtonDown || this.isMouseButtonDown(1);
	}

	public boolean isRightMouseButtonDown() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isRightMouseButtonDown()", 98).log();
		}
		return rightMouseButtonDown || this.isMouseButtonDown(2);
	}

	@NonNull
	public boolean isMouseButtonDown(int index) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "isMouseButtonDown(int)", 110)
					.addDetail("index", index).log();
		}
		// A set array entry wins; otherwise indexes 0 to 2 fall back to their named flags, and any
		// other index reports false.
		if (this.mouseButtonsDown != null && index < this.mouseButtonsDown.length
				&& this.mouseButtonsDown[index]) {
			return true;
		}
		switch (index) {
		case 0:
			return leftMouseButtonDown;
		case 1:
			return middleMouseButtonDown;
		case 2:
			return rightMouseButtonDown;
		}
		return false;
	}

	private void setFlagsBasedOnSwingModifiers(int swingModifiers) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setFlagsBasedOnSwingModifiers(int)", 140)
					.addDetail("swingModifiers", swingModifiers).log();
		}
		// Legacy first: it may clear metaDown or altDown when it reads their shared bit as a
		// button, and the extended pass then sets them again only if the matching DOWN mask is
		// present.
		setFlagsBasedOnLegacySwingModifiers(swingModifiers);
		setFlagsBasedOnExtendedSwingModifiers(swingModifiers);
	}

	private void setFlagsBasedOnLegacySwingModifiers(int swingModifiers) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setFlagsBasedOnLegacySwingModifiers(int)", 149)
					.addDetail("swingModifiers", swingModifiers).log();
		}
		boolean legacyShift = (swingModifiers & InputEvent.SHIFT_MASK) > 0;
		boolean legacyCtrl = (swingModifiers & InputEvent.CTRL_MASK) > 0;
		boolean legacyMeta = (swingModifiers & InputEvent.META_MASK) > 0;
		boolean legacyAlt = (swingModifiers & InputEvent.ALT_MASK) > 0;
		boolean legacyAltGr = (swingModifiers & InputEvent.ALT_GRAPH_MASK) > 0;
		boolean legacyLeft = (swingModifiers & InputEvent.BUTTON1_MASK) > 0;
		boolean legacyMiddle = (swingModifiers & InputEvent.BUTTON2_MASK) > 0;
		boolean legacyRight = (swingModifiers & InputEvent.BUTTON3_MASK) > 0;
		if (legacyShift)
			this.shiftDown = true;
		if (legacyCtrl)
			this.ctrlDown = true;
		if (legacyMeta)
			this.metaDown = true;
		if (legacyAlt)
			this.altDown = true;
		if (legacyAltGr)
			this.altGrDown = true;
		// The legacy right and middle button masks share their bits with META
		// and ALT, so without a left button they are read as mouse buttons.
		if (legacyLeft)
			this.leftMouseButtonDown = true;
		else if (legacyRight) {
			// Worked example: META_MASK alone makes both legacyMeta and legacyRight true, so
			// metaDown is set above and cleared here, leaving only the right button. If both
			// shared bits are set without a left button, only this branch runs and altDown stays
			// set.
			this.rightMouseButtonDown = true;
			this.metaDown = false;
		} else if (legacyMiddle) {
			this.middleMouseButtonDown = true;
			this.altDown = false;
		}
	}

	private void setFlagsBasedOnExtendedSwingModifiers(int swingModifiers) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "setFlagsBasedOnExtendedSwingModifiers(int)",
					181).addDetail("swingModifiers", swingModifiers).log();
		}
		boolean shift = (swingModifiers & InputEvent.SHIFT_DOWN_MASK) > 0;
		boolean ctrl = (swingModifiers & InputEvent.CTRL_DOWN_MASK) > 0;
		boolean meta = (swingModifiers & InputEvent.META_DOWN_MASK) > 0;
		boolean alt = (swingModifiers & InputEvent.ALT_DOWN_MASK) > 0;
		boolean altGr = (swingModifiers & InputEvent.ALT_GRAPH_DOWN_MASK) > 0;
		boolean left = (swingModifiers & InputEvent.BUTTON1_DOWN_MASK) > 0;

		boolean middle = (swingModifiers & InputEvent.BUTTON2_DOWN_MASK) > 0;
		boolean right = (swingModifiers & InputEvent.BUTTON3_DOWN_MASK) > 0;
		if (shift)
			this.shiftDown = true;
		if (ctrl)
			this.ctrlDown = true;
		if (meta)
			this.metaDown = true;
		if (alt)
			this.altDown = true;
		if (altGr)
			this.altGrDown = true;
		if (left)
			this.leftMouseButtonDown = true;
		if (middle)
			this.middleMouseButtonDown = true;
		if (right)
			this.rightMouseButtonDown = true;
		// Extra buttons (index 3 and up) use the down masks from bit 14 on.
		for (int i = 3; i < this.mouseButtonsDown.length; i++) {
			// For i = 3 the mask is 1 << 14, the first extra button; set bits only turn flags on,
			// never off.
			boolean mouseButtonDown = (swingModifiers & 1 << (i + 11)) > 0;
			if (mouseButtonDown)
				this.mouseButtonsDown[i] = true;
		}
	}

	public int asSwingModifiers() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "asSwingModifiers()", 222).log();
		}
		int swingModifiers = 0;

		// Each state sets both its extended DOWN mask and its legacy mask, so code that reads
		// either form sees it.
		if (this.isShiftDown()) {
			swingModifiers |= InputEvent.SHIFT_DOWN_MASK | InputEvent.SHIFT_MASK;
		}
		if (this.isCtrlDown()) {
			swingModifiers |= InputEvent.CTRL_DOWN_MASK | InputEvent.CTRL_MASK;
		}
		if (this.isMetaDown()) {
			swingModifiers |= InputEvent.META_DOWN_MASK | InputEvent.META_MASK;
		}
		if (this.isAltDown()) {
			swingModifiers |= InputEvent.ALT_DOWN_MASK | InputEvent.ALT_MASK;
		}
		if (this.isAltGrDown()) {
			swingModifiers |= InputEvent.ALT_GRAPH_DOWN_MASK
					| InputEvent.ALT_GRAPH_MASK;
		}
		if (this.isLeftMouseButtonDown()) {
			swingModifiers |= InputEvent.BUTTON1_DOWN_MASK
					| InputEvent.BUTTON1_MASK;
		}
		if (this.isMiddleMouseButtonDown()) {
			swingModifiers |= InputEvent.BUTTON2_DOWN_MASK
					| InputEvent.BUTTON2_MASK;
		}
		if (this.isRightMouseButtonDown()) {
			// META_MASK has the same value as BUTTON3_MASK, so this is the legacy right-button
			// bit; BUTTON2_MASK above likewise shares its value with ALT_MASK.
			swingModifiers |= InputEvent.BUTTON3_DOWN_MASK
					| InputEvent.META_MASK;
		}
		// Uses the same i + 11 bit layout the constructor decodes, so indexes 3 and up survive a
		// round trip.
		if (this.mouseButtonsDown != null) {
			for (int i = 3; i < MAX_MOUSE_BUTTONS
					&& i < this.mouseButtonsDown.length; i++) {
				if (this.mouseButtonsDown[i]) {
					swingModifiers |= 1 << (i + 11);
				}
			}
		}
		return swingModifiers;
	}

	@NonNull
	public EventModifiers keyModifiers() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "keyModifiers()", 285).log();
		}
		// Object.clone copies field values, so the clone starts out sharing this instance's array;
		// removeMouseButtonModifiers replaces that array rather than clearing it, which leaves
		// this instance's buttons untouched.
		EventModifiers result = cloneModifiers(this);
		removeMouseButtonModifiers(result);
		return result;
	}

	@NonNull
	public EventModifiers mouseButtonModifiers() {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "mouseButtonModifiers()", 303).log();
		}
		EventModifiers result = cloneModifiers(this);
		// Only the five key flags are cleared; the button fields and the array carry over from the
		// clone.
		removeKeyModifiers(result);
		return result;
	}

	private static void removeMouseButtonModifiers(
			@NonNull EventModifiers eventModifiers) {
		if (logger.level >= 7) {
			logger.lvlBuild(7,
					"removeMouseButtonModifiers(EventModifiers)", 320)
					.addDetail("eventModifiers", eventModifiers).log();
		}
		if (eventModifiers == null) {
			throw new IllegalArgumentException("eventModifiers is null");
		}
		eventModifiers.leftMouseButtonDown = false;
		eventModifiers.middleMouseButtonDown = false;
		eventModifiers.rightMouseButtonDown = false;
		// A new array rather than clearing entries in place, because the clone's array is the same
		// object as the original's.
		eventModifiers.mouseButtonsDown = new boolean[MAX_MOUSE_BUTTONS];
	}

	private static void removeKeyModifiers(@NonNull EventModifiers eventModifiers) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "removeKeyModifiers(EventModifiers)", 331)
					.addDetail("eventModifiers", eventModifiers).log();
		}
		if (eventModifiers == null) {
			throw new IllegalArgumentException("eventModifiers is null");
		}
		eventModifiers.shiftDown = false;
		eventModifiers.ctrlDown = false;
		eventModifiers.metaDown = false;
		eventModifiers.altDown = false;
		eventModifiers.altGrDown = false;
	}

	@NonNull
	private static EventModifiers cloneModifiers(@NonNull EventModifiers original) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "cloneModifiers(EventModifiers)", 344)
					.addDetail("original", original).log();
		}
		if (original == null) {
			throw new IllegalArgumentException("original is null");
		}
		// EventModifiers implements Cloneable, so Object.clone does not throw here; the catch only
		// turns the checked exception into an unchecked one.
		try {
			return (EventModifiers) original.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@NonNull
	public static EventModifiers keyModifiers(int swingModifiers) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "keyModifiers(int)", 369)
					.addDetail("swingModifiers", swingModifiers).log();
		}
		// Decodes the full mask first, then returns a copy with every mouse button cleared; the
		// temporary instance is discarded.
		return new EventModifiers(swingModifiers).keyModifiers();
	}

	@NonNull
	public static EventModifiers mouseButtonModifiers(int swingModifiers) {
		if (logger.level >= 7) {
			logger.lvlBuild(7, "mouseButtonModifiers(int)", 383)
					.addDetail("swingModifiers", swingModifiers).log();
		}
		// Same as keyModifiers(int), but the returned copy keeps only the mouse buttons.
		return new EventModifiers(swingModifiers).mouseButtonModifiers();
	}
}
