/*
 * Provides a read-only, scrollable text view that subclasses fill by appending text, and that can
 * optionally follow the end of the text. The constructor builds a non-editable JTextArea inside
 * the scroll pane and registers this object as its document and focus listener. Insert and
 * attribute events then drive caret and scroll handling, and focus events swap the border. A size
 * limit trims the oldest characters through a delayed task that runs on the event thread. Two
 * settings, scroll-on-append and line wrap, are saved to and restored from Properties.
 */
package de.selsaren.lib.gui;

import de.selsaren.lib.config.Configurable;
import de.selsaren.lib.config.Configuration;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.ui.FlatScrollPane;
import de.selsaren.lib.util.DelayedAction;

import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;

public abstract class AbstractTextView extends FlatScrollPane
        implements Configurable, DocumentListener, FocusListener, AppendableTextContainer {
    private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.AbstractTextView");
    /**
     * Maximum document length in characters; zero or less, including the default -1, turns
     * trimming off in enforceLimit.
     */
    private int limit = -1;
    protected Border defaultBorder;
    protected Border focusBorder;
    protected JTextComponent textArea;
    /**
     * Text position that clear resets to -1 and that trimming shifts back by the number of
     * characters removed.
     */
    protected int lfIndex = -1;
    /**
     * Attached to the text area in the constructor, so unmodified up and down arrows scroll this
     * pane by one line through SwingUtil instead of being handled by the text area.
     */
    protected KeyAdapter scrollListener = new KeyAdapter() {
        @Override
        public void keyPressed(final KeyEvent pE) {
            // Each arrow is taken only when no modifier is held, so Shift or Ctrl combinations
            // still reach the text area.
            if (pE.getKeyCode() == KeyEvent.VK_UP && pE.getModifiers() == 0) {
                SwingUtil.scrollDownLine(AbstractTextView.this);
                // Consuming the event keeps the text area's key bindings, which run after key
                // listeners, from also acting on the arrow.
                pE.consume();
            } else if (pE.getKeyCode() == KeyEvent.VK_DOWN && pE.getModifiers() == 0) {
                SwingUtil.scrollUpLine(AbstractTextView.this);
                pE.consume();
            }
        }

    };
    private String configurableName = "AbstractTextView";
    private boolean scrollOnAppend = true;
    private boolean lineWrap = true;
    /**
     * Shared by every enforceLimit call, so its pending state can be checked before another trim
     * is scheduled.
     */
    private DelayedAction enforceLimitAction = new DelayedAction(500);

    public AbstractTextView() {
        this(null, null);
    }

    public AbstractTextView(final String pContents) {
        this(pContents, null);
    }

    /**
     * A null document makes JTextArea create its default one; a non-null contents string becomes
     * the initial text.
     */
    public AbstractTextView(final String pContents, final Document pDoc) {
        super();
        // The level check skips building the log entry when level 7 detail is off; the same guard
        // precedes every log call here.
        if (logger.level >= 7) {
            logger.lvlBuild(7, "AbstractTextView(String,Document)", 177)
                    .addDetail("contents", pContents).addDetail("doc", pDoc).log();
        }
        textArea = new JTextArea(pDoc, pContents, 0, 0) {
            @Override
            public boolean isManagingFocus() {
                return false;
            }
        };
        textArea.setEditable(false);
        textArea.addFocusListener(this);
        // The listener sits on this document object, so the caret and scroll handling below
        // follows changes made to it.
        textArea.getDocument().addDocumentListener(this);
        setViewportView(textArea);
        defaultBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), BorderFactory.createLoweredBevelBorder());
        focusBorder = BorderFactory.createCompoundBorder(Borders.STIPPLE, BorderFactory.createLoweredBevelBorder());
        // The pane has no border until the text area first gains or loses focus, when focusGained
        // or focusLost sets focusBorder or defaultBorder.
        setBorder(null);
        textArea.addKeyListener(scrollListener);
    }

    public abstract JTextComponent getTextArea();

    public void clear() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "clear()", 225)
                    .log();
        }
        // Setting null text empties the document and fires removeUpdate, which only logs; lfIndex
        // then returns to its start value.
        textArea.setText(null);
        lfIndex = -1;
    }

    public abstract void append(String pText);

    public abstract void append(String pText, SimpleAttributeSet pAttribs);

    public abstract void clearCurrentLine();

    /**
     * @return the limit
     */
    public final int getLimit() {
        return limit;
    }

    /**
     * @param pLimit the limit to set
     */
    public final void setLimit(int pLimit) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "setLimit(int)", 286)
                    .addDetail("limit", pLimit).log();
        }
        // The limit is stored before enforceLimit runs, so the deferred trim reads the new value,
        // and lowering it trims text already shown.
        this.limit = pLimit;
        enforceLimit();
    }

    /**
     * @return the scrollOnAppend
     */
    public final boolean isScrollOnAppend() {
        return scrollOnAppend;
    }

    /**
     * @param pScrollOnAppend the scrollOnAppend to set
     */
    public final void setScrollOnAppend(boolean pScrollOnAppend) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "setScrollOnAppend(boolean)", 314)
                    .addDetail("scrollOnAppend", pScrollOnAppend).log();
        }
        if (pScrollOnAppend != this.scrollOnAppend) {
            this.scrollOnAppend = pScrollOnAppend;
        }
    }

    public abstract boolean getLineWrap();

    public abstract void setLineWrap(boolean pWrap);

    public abstract void destroy();

    /**
     * @return the configurableName
     */
    @Override
    public final String getConfigurableName() {
        return this.configurableName;
    }

    /**
     * @param pConfName the configurableName to set
     */
    @Override
    public final void setConfigurableName(String pConfName) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "setConfigurableName(String)", 379)
                    .addDetail("configurableName", pConfName).log();
        }
        this.configurableName = pConfName;
    }

    @Override
    public Properties getConfigurableState() {
        Properties props = new Properties();
        // The values are stored as the strings true or false under the same keys that
        // setConfigurableState reads.
        props.put("scrollOnAppend", "" + scrollOnAppend);
        props.put("wrapLines", "" + getLineWrap());
        return props;
    }

    @Override
    public void setConfigurableState(Properties pState) {
        // A missing key leaves the current setting unchanged; Boolean.valueOf turns any value
        // other than true, in any case, into false.
        if (pState.containsKey("scrollOnAppend")) {
            scrollOnAppend = Boolean.valueOf(pState.getProperty("scrollOnAppend"));
        }
        if (pState.containsKey("wrapLines")) {
            setLineWrap(Boolean.valueOf(pState.getProperty("wrapLines")));
        }
    }

    @Override
    public void registrationChanged(Configuration pConfig, String pType, boolean pIsRegistered, boolean pIsDefault) {

    }

    @Override
    public void insertUpdate(DocumentEvent pE) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "insertUpdate(DocumentEvent)", 461)
                    .addDetail("e", pE).log();
        }
        // A view that is not showing skips caret and scroll handling entirely.
        if (!this.isShowing()) {
            return;
        }
        getViewport().getViewPosition();
        // With following off, the caret is kept off the document end, where appended text lands.
        // For example, with the caret at 90 and ten characters inserted at 90 into a document that
        // is now 100 long, the caret moves to 89. A caret at 0 is left alone.
        if (!scrollOnAppend) {
            int len = textArea.getDocument().getLength();
            int caret = textArea.getCaretPosition();
            int offs = pE.getOffset();
            int addlen = pE.getLength();
            if (caret > 0 && (caret == len || (caret == offs && offs + addlen == len))) {
                textArea.setCaretPosition(caret - 1);
            }
            return;
        }
        // Scrolling is queued on the event thread, so it runs after this notification and the
        // insertion it reports have finished.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (textArea == null) {
                    return;
                }
                Rectangle visible = null;
                int len = textArea.getDocument().getLength();
                // The caret goes to the end first, and then the rectangle for that offset is
                // brought into view.
                textArea.setCaretPosition(len);
                try {
                    visible = textArea.modelToView(len);
                    if (visible != null) {
                        // Setting x to zero scrolls horizontally to the left edge, while the
                        // vertical position follows the last line.
                        visible.x = 0;
                        textArea.scrollRectToVisible(visible);
                    }
                } catch (BadLocationException e) {
                    if (logger.level >= 1) {
                        logger.lvlBuild(1, "insertUpdate(DocumentEvent).Runnable.run()", 495)
                                .add("ex", e).log();
                    }
                }
            }
        });
    }

    @Override
    public void removeUpdate(DocumentEvent pE) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "removeUpdate(DocumentEvent)", 513)
                    .addDetail("e", pE).log();
        }
        return;
    }

    @Override
    public void changedUpdate(DocumentEvent pE) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "changedUpdate(DocumentEvent)", 526)
                    .addDetail("e", pE).log();
        }
        // Attribute-only changes matter only when following is off; then a caret at the very end,
        // say 100 of 100, is moved back to 99.
        if (scrollOnAppend) {
            return;
        }
        int len = textArea.getDocument().getLength();
        if (len > 0) {
            int caret = textArea.getCaretPosition();
            if (caret == len) {
                textArea.setCaretPosition(len - 1);
            }
        }
    }

    @Override
    public void focusGained(FocusEvent pE) {
        // Only focus changes of the inner text area arrive here, since the constructor registers
        // this listener there.
        setBorder(focusBorder);
    }

    @Override
    public void focusLost(FocusEvent pE) {
        setBorder(defaultBorder);
    }

    protected void enforceLimit() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "enforceLimit()", 581)
                    .log();
        }
        if (limit <= 0) {
            return;
        }
        // Returns while enforceLimitAction reports a pending action, so calls in quick succession
        // do not queue extra trims.
        if (enforceLimitAction.isActionPending()) {
            return;
        }
        enforceLimitAction.perform(new Runnable() {
            @Override
            public void run() {
                // The document change itself is handed to the Swing event thread, where text
                // components are meant to be modified.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (textArea == null || textArea.getDocument() == null) {
                            return;
                        }
                        int len = textArea.getDocument().getLength();
                        if (logger.level >= 5) {
                            logger.lvlBuild(5, "enforceLimit().Runnable.run().Runnable.run()", 597)
                                    .add("len", len).log();
                        }
                        // The oldest characters are cut from the start: with a limit of 1000 and a
                        // length of 1250, dellen is 250 and the newest 1000 characters remain.
                        if (len > limit) {
                            try {
                                int dellen = len - limit;
                                textArea.getDocument().remove(0, dellen);
                                // lfIndex is shifted by the same amount so it keeps pointing at
                                // the same character, for example from 1150 to 900; it falls below
                                // -1 when that character was removed.
                                lfIndex -= dellen;
                            } catch (BadLocationException e) {
                                if (logger.level >= 1) {
                                    logger.lvlBuild(1, "enforceLimit().Runnable.run().Runnable.run()", 606)
                                            .add("ex", e).log();
                                }
                            }
                        }
                    }
                });
            }
        });
    }

}
