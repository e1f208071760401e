package de.selsaren.lib.option.edit;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * The line numbers beside a text area, as the row header of its scroll pane or left of it. It can
 * be hidden and shown again; a hidden gutter takes no width.
 */
public class Gutter extends JComponent implements DocumentListener {

	private static final int GAP = 4;

	private final JTextArea text;
	private boolean hidden;

	public Gutter(JTextArea text) {
		this.text = text;
		setFont(text.getFont());
		setForeground(UIManager.getColor("textInactiveText"));
		text.getDocument().addDocumentListener(this);
	}

	/**
	 * Hides the numbers. This replaces {@link java.awt.Component#hide()}, which
	 * <code>setVisible(false)</code> calls, so that also collapses the gutter.
	 */
	@Override
	public void hide() {
		hidden = true;
		changed();
	}

	public void unhide() {
		hidden = false;
		changed();
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public Dimension getPreferredSize() {
		if (hidden) {
			return new Dimension(0, text.getPreferredSize().height);
		}
		FontMetrics fm = getFontMetrics(text.getFont());
		String max = String.valueOf(Math.max(text.getLineCount(), 10));
		return new Dimension(fm.stringWidth(max) + 2 * GAP, text.getPreferredSize().height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (hidden) {
			return;
		}
		g.setFont(text.getFont());
		FontMetrics fm = g.getFontMetrics();
		Rectangle clip = g.getClipBounds();
		int width = getWidth() - GAP;
		try {
			for (int line = 0; line < text.getLineCount(); line++) {
				Rectangle r = text.modelToView(text.getLineStartOffset(line));
				if (r == null || (clip != null && r.y > clip.y + clip.height)) {
					break;
				}
				if (clip == null || r.y + r.height >= clip.y) {
					String number = String.valueOf(line + 1);
					g.drawString(number, width - fm.stringWidth(number), r.y + fm.getAscent());
				}
			}
		} catch (BadLocationException ex) {
			// the document changed while painting; the next paint shows it
		}
	}

	private void changed() {
		revalidate();
		repaint();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		changed();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		changed();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		changed();
	}
}
