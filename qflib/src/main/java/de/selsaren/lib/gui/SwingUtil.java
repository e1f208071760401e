package de.selsaren.lib.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

/**
 * Static Swing helpers.
 */
public final class SwingUtil {

	private SwingUtil() {
	}

	/**
	 * The scale from user space to device pixels of a graphics: 1.0 normally, 2.0 on a screen
	 * with twice the pixel density.
	 */
	public static class GraphicsScaleData {

		public final double x, y;
		private final Graphics graphics;

		GraphicsScaleData(Graphics graphics, double x, double y) {
			this.graphics = graphics;
			this.x = x;
			this.y = y;
		}

		/**
		 * Runs the painter with the scale taken out of the graphics, so that it paints in device
		 * pixels; it gets the factors to multiply its user-space coordinates by. The scale is put
		 * back afterwards.
		 */
		public void onScaledGraphics(ScaledPainter painter) {
			if (!(graphics instanceof Graphics2D) || (x == 1d && y == 1d)) {
				painter.paint(1d, 1d);
				return;
			}
			Graphics2D g2 = (Graphics2D) graphics;
			AffineTransform saved = g2.getTransform();
			try {
				g2.scale(1d / x, 1d / y);
				painter.paint(x, y);
			} finally {
				g2.setTransform(saved);
			}
		}
	}

	public interface ScaledPainter {
		void paint(double factorX, double factorY);
	}

	/**
	 * @param c the component painted on, asked for its screen's scale when g tells none
	 */
	public static GraphicsScaleData getGraphicsScaleData(Component c, Graphics g) {
		AffineTransform t = null;
		if (g instanceof Graphics2D) {
			t = ((Graphics2D) g).getTransform();
		} else if (c != null && c.getGraphicsConfiguration() != null) {
			t = c.getGraphicsConfiguration().getDefaultTransform();
		}
		if (t == null || t.getScaleX() <= 0 || t.getScaleY() <= 0) {
			return new GraphicsScaleData(g, 1d, 1d);
		}
		return new GraphicsScaleData(g, t.getScaleX(), t.getScaleY());
	}

	/**
	 * Moves the view one line towards the start, showing the previous line.
	 */
	public static void scrollDownLine(JScrollPane pane) {
		scrollLine(pane, -1);
	}

	/**
	 * Moves the view one line towards the end, showing the next line.
	 */
	public static void scrollUpLine(JScrollPane pane) {
		scrollLine(pane, 1);
	}

	private static void scrollLine(JScrollPane pane, int direction) {
		JScrollBar bar = pane.getVerticalScrollBar();
		bar.setValue(bar.getValue() + direction * bar.getUnitIncrement(direction));
	}

	/**
	 * Binds copy and select-all to the platform's menu shortcut (and copy also to Ctrl+Insert),
	 * which read-only text components don't always get from the look and feel.
	 */
	public static void setTextActionsForInputMap(InputMap map) {
		int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menu), DefaultEditorKit.copyAction);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_DOWN_MASK), DefaultEditorKit.copyAction);
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, menu), DefaultEditorKit.selectAllAction);
	}

	/**
	 * Drops the key bindings and mnemonic bindings that the current look and feel installed on the
	 * component, so that none of them is left behind when the next look and feel installs its own.
	 * Called in updateUI before super.updateUI().
	 */
	public static void cleanupKeyHandlers(JComponent c) {
		SwingUtilities.replaceUIInputMap(c, JComponent.WHEN_FOCUSED, null);
		SwingUtilities.replaceUIInputMap(c, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
		SwingUtilities.replaceUIInputMap(c, JComponent.WHEN_IN_FOCUSED_WINDOW, null);
		SwingUtilities.replaceUIActionMap(c, null);
	}
}
