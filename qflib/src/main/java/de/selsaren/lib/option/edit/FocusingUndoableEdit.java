package de.selsaren.lib.option.edit;

import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * An edit of the document of a text component that, when undone or redone, puts the focus on the
 * component, so that the user sees where the change is.
 */
public class FocusingUndoableEdit implements UndoableEdit {

	private final JTextComponent comp;
	private final UndoableEdit edit;

	public FocusingUndoableEdit(JTextComponent comp, UndoableEdit edit) {
		this.comp = comp;
		this.edit = edit;
	}

	@Override
	public void undo() throws CannotUndoException {
		edit.undo();
		OptionEdit.focusAndScrollVisible(comp);
	}

	@Override
	public boolean canUndo() {
		return edit.canUndo();
	}

	@Override
	public void redo() throws CannotRedoException {
		edit.redo();
		OptionEdit.focusAndScrollVisible(comp);
	}

	@Override
	public boolean canRedo() {
		return edit.canRedo();
	}

	@Override
	public void die() {
		edit.die();
	}

	@Override
	public boolean addEdit(UndoableEdit anEdit) {
		return edit.addEdit(anEdit);
	}

	@Override
	public boolean replaceEdit(UndoableEdit anEdit) {
		return edit.replaceEdit(anEdit);
	}

	@Override
	public boolean isSignificant() {
		return edit.isSignificant();
	}

	@Override
	public String getPresentationName() {
		return edit.getPresentationName();
	}

	@Override
	public String getUndoPresentationName() {
		return edit.getUndoPresentationName();
	}

	@Override
	public String getRedoPresentationName() {
		return edit.getRedoPresentationName();
	}
}
