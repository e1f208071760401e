/*
 * Extends a text field to draw a hint string while the field is empty. The background, hint and
 * border colours come from the FilteredTextField look-and-feel keys, falling back to the disabled
 * text colour. paintComponent paints the normal field first and then the hint on top. updateUI,
 * which Swing calls on each look-and-feel change, reapplies the background and the border.
 */
package de.selsaren.lib.gui;

import de.selsaren.lib.log.QFLogger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

public class PlaceholderTextField extends JTextField {

    private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.PlaceholderTextField");
    private String placeholder;

    public PlaceholderTextField() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "PlaceholderTextField()", 39)
                    .log();
        }
    }

    public PlaceholderTextField(final String pText) {
        super(pText);
        if (logger.level >= 7) {
            logger.lvlBuild(7, "PlaceholderTextField(String)", 62)
                    .addDetail("text", pText).log();
        }
    }

    @Override
    protected void paintComponent(final Graphics pG) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "paintComponent(Graphics)", 74)
                    .addDetail("pG", pG).log();
        }
        super.paintComponent(pG);

        if (UIManager.getColor("FilteredTextField.background") != null) {
            setBackground(UIManager.getColor("FilteredTextField.background"));
        }
        // The hint shows only while the placeholder is non-empty and the field has no text, so
        // typing one character hides it on the next paint.
        if (placeholder == null || placeholder.length() == 0 || getText().length() > 0) {
            return;
        }

        final Graphics2D g = (Graphics2D) pG;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Unset, the placeholder takes the look and feel's colour of disabled text.
        Color color = UIManager.getColor("FilteredTextField.textColor");
        g.setColor(color != null ? color : getDisabledTextColor());
        // The hint is drawn at the left inset, with its baseline one maximum ascent below the top
        // inset, so the glyphs start just inside the border.
        g.drawString(placeholder, getInsets().left, pG.getFontMetrics().getMaxAscent() + getInsets().top);
    }

    @Override
    public void updateUI() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "updateUI()", 100)
                    .log();
        }
        super.updateUI();
        // Unset, the look and feel's background stays.
        if (UIManager.getColor("FilteredTextField.background") != null) {
            setBackground(UIManager.getColor("FilteredTextField.background"));
        }
        // A compound border from the look and feel is replaced by a line on the top, left and
        // right plus padding of 1 top, 2 left and 2 bottom pixels; any other border becomes a
        // single line along the bottom.
        if (getBorder() instanceof CompoundBorder) {
            Color color = UIManager.getColor("FilteredTextField.borderColor");
            MatteBorder mb = BorderFactory.createMatteBorder(1, 1, 0, 1, color != null ? color : getDisabledTextColor());
            Border eb = BorderFactory.createEmptyBorder(1, 2, 2, 0);
            setBorder(new CompoundBorder(mb, eb));
        } else {
            setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, getDisabledTextColor()));
        }
    }

    @Override
    public boolean isFocusTraversable() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "isFocusTraversable()", 119)
                    .log();
        }
        // The field takes part in focus traversal only when it is editable and enabled, while
        // isFocusable below reports true in every state.
        return isEditable() && isEnabled();
    }

    @Override
    public boolean isFocusable() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "isFocusable()", 131)
                    .log();
        }
        return true;
    }

    // ========== GET / SET
    public String getPlaceholder() {
        return placeholder;
    }

    public PlaceholderTextField setPlaceholder(final String pPlaceholder) {
        // No repaint is requested here, so a new hint appears at the field's next repaint;
        // returning this allows chained calls.
        placeholder = pPlaceholder;
        return this;
    }

}
