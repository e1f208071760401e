package de.selsaren.lib.gui;

import de.selsaren.lib.log.QFLogger;

import java.awt.BorderLayout;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Styled text view that switches between wrapping and non-wrapping layout by swapping editor kits
 * and the viewport child.
 */
public class RichTextView extends AbstractTextView {
    private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.RichTextView");

    private String configurableName = "RichTextView";
    protected boolean wrap = false;
    private StyledEditorKit nowrapEditorKit, wrapEditorKit;
    private JPanel noWrapPanel;

    public RichTextView() {
        this(null, null);
    }

    public RichTextView(final String pContents) {
        this(pContents, null);
    }

    public RichTextView(final String pContents, final StyledDocument pDoc) {
        super();
        if (logger.level >= 7) {
            logger.lvlBuild(7, "RichTextView(String,StyledDocument)", 143)
                    .addDetail("contents", pContents).addDetail("doc", pDoc).log();
        }
        // Replaces the text component created by the superclass, so listeners and key bindings are
        // registered again below.
        textArea = new JTextPane() {
            @Override
            public boolean isManagingFocus() {
                return false;
            }

            @Override
            public void updateUI() {
                super.updateUI();
                setBackground(UIManager.getColor("TerminalTextArea.background"));
                setBorder(new EmptyBorder(1, 2, 2, 2));
            }

        };
        // The pane's own kit serves as the non-wrapping kit.
        nowrapEditorKit = (StyledEditorKit) ((JTextPane) textArea).getEditorKit();
        wrapEditorKit = new WrapEditorKit();
        ((JTextPane) textArea).setEditorKit(nowrapEditorKit);

        // The document is set before setText so the contents land in pDoc.
        if (pDoc != null) {
            textArea.setDocument(pDoc);
        }
        textArea.setText(pContents);
        textArea.setEditable(false);
        textArea.addFocusListener(this);
        textArea.getDocument().addDocumentListener(this);
        setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
        // Vertical scrolling moves by one line height, horizontal scrolling by the widest
        // character.
        getVerticalScrollBar().setUnitIncrement(textArea.getFontMetrics(textArea.getFont()).getHeight());
        getHorizontalScrollBar().setUnitIncrement(textArea.getFontMetrics(textArea.getFont()).getMaxAdvance());
        // A JPanel is not Scrollable, so a pane placed in it keeps its preferred width and long
        // lines scroll horizontally instead of wrapping.
        noWrapPanel = new JPanel();
        noWrapPanel.setLayout(new BorderLayout());
        setViewportView(noWrapPanel);
        defaultBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), BorderFactory.createLoweredBevelBorder());
        focusBorder = BorderFactory.createCompoundBorder(Borders.STIPPLE, BorderFactory.createLoweredBevelBorder());
        setBorder(null);
        textArea.addKeyListener(scrollListener);
        SwingUtil.setTextActionsForInputMap(textArea.getInputMap(WHEN_FOCUSED));
    }

    @Override
    public JTextPane getTextArea() {
        return (JTextPane) textArea;
    }

    @Override
    public void append(String pText) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "append(String)", 227)
                    .addDetail("text", pText).log();
        }
        StyledDocument doc = ((JTextPane) textArea).getStyledDocument();
        if (doc != null) {
            try {
                int len = doc.getLength();
                // Records the document offset of the last line feed appended. Example: length 40
                // and "ab\ncd" give lfIndex 42.
                int lfi = pText.lastIndexOf((int) '\n');
                if (lfi > -1) {
                    lfIndex = len + lfi;
                }
                doc.insertString(len, pText, null);
            } catch (BadLocationException e) {
                if (logger.level >= 1) {
                    logger.lvlBuild(1, "append(String)", 239)
                            .add("Error when appending text to terminal.")
                            .log();
                }
            } catch (Throwable t) {
                if (logger.level >= 1) {
                    logger.lvlBuild(1, "append(String)", 241)
                            .add("Error adding ").add("text", pText)
                            .add(" to richtextview!")
                            .log();
                }
            }
        }
        // Runs even when the insert failed, for example on null text.
        enforceLimit();
    }

    @Override
    public void append(String pText, SimpleAttributeSet pAttribs) {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "append(String,SimpleAttributeSet)", 259)
                    .addDetail("text", pText).addDetail("attribs", pAttribs).log();
        }
        StyledDocument doc = ((JTextPane) textArea).getStyledDocument();
        if (doc != null) {
            try {
                int len = doc.getLength();
                int lfi = pText.lastIndexOf((int) '\n');
                if (lfi > -1) {
                    lfIndex = len + lfi;
                }
                doc.insertString(doc.getLength(), pText, pAttribs);
            } catch (BadLocationException e) {
                if (logger.level >= 1) {
                    logger.lvlBuild(1, "append(String,SimpleAttributeSet)", 271)
                            .add("Error when appending text to terminal.")
                            .log();
                }
            } catch (Throwable t) {
                if (logger.level >= 1) {
                    logger.lvlBuild(1, "append(String,SimpleAttributeSet)", 273)
                            .add("Error adding ").add("text", pText)
                            .add("attribs", pAttribs)
                            .add(" to richtextview!")
                            .log();
                }
            }
        }
        enforceLimit();
    }

    @Override
    public void clearCurrentLine() {
        if (logger.level >= 7) {
            logger.lvlBuild(7, "clearCurrentLine()", 282)
                    .log();
        }
        StyledDocument doc = ((JTextPane) textArea).getStyledDocument();
        if (doc != null) {
            try {
                // Removes everything after the last recorded line feed. Example: lfIndex 42 and
                // length 45 remove 2 characters from offset 43. With no line feed recorded, the
                // whole text is cleared.
                if (lfIndex >= 0) {
                    int dellen = lfIndex + 1;
                    doc.remove(dellen, doc.getLength() - dellen);
                } else {
                    clear();
                }
            } catch (Throwable e) {
                if (logger.level >= 1) {
                    logger.lvlBuild(1, "clearCurrentLine()", 294)
                            .add("Error when clearing text from terminal.")
                            .log();
                }
            }
        }
    }

    @Override
    public void destroy() {
        // A fresh empty document takes the old content's place. With textArea null, pending
        // deferred tasks return early; other methods dereference textArea and must not be called
        // afterwards.
        if (textArea != null) {
            textArea.getDocument().removeDocumentListener(this);
            textArea.setDocument(new JTextPane().getDocument());
            textArea = null;
        }
    }

    @Override
    public boolean getLineWrap() {
        return wrap;
    }

    @Override
    public void setLineWrap(boolean pWrap) {
        if (pWrap == this.wrap) {
            return;
        }
        // setEditorKit installs a new default document, so the current one is kept here and set
        // back afterwards. The document listener stays attached because it is registered on the
        // document.
        StyledDocument sdoc = (StyledDocument) textArea.getDocument();
        final Point viewpos = getViewport().getViewPosition();
        if (pWrap) {
            noWrapPanel.remove(textArea);
            ((JTextPane) textArea).setEditorKit(wrapEditorKit);
            setViewportView(textArea);
        } else {
            ((JTextPane) textArea).setEditorKit(nowrapEditorKit);
            noWrapPanel.add(textArea, BorderLayout.CENTER);
            setViewportView(noWrapPanel);
        }
        textArea.setDocument(sdoc);
        this.wrap = pWrap;
        // Restored later because swapping the viewport child resets the scroll position.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (textArea == null) {
                    return;
                }
                getViewport().setViewPosition(viewpos);
            }
        });
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // Borders come only from focus handling, not from the look and feel.
        setBorder(null);
    }

    private class WrapEditorKit extends StyledEditorKit {
        private WrapEditorKit() {
            if (logger.level >= 7) {
                logger.lvlBuild(7, "WrapEditorKit.WrapEditorKit()", 392)
                        .log();
            }
        }

        ViewFactory defaultFactory = new WrapColumnFactory();

        @Override
        public ViewFactory getViewFactory() {
            return defaultFactory;
        }

    }

    private class WrapColumnFactory implements ViewFactory {
        private WrapColumnFactory() {
            if (logger.level >= 7) {
                logger.lvlBuild(7, "WrapColumnFactory.WrapColumnFactory()", 405)
                        .log();
            }
        }

        @Override
        public View create(final Element elem) {
            String kind = elem.getName();
            if (kind != null) {
                if (kind.equals(AbstractDocument.ContentElementName)) {
                    return new WrapLabelView(elem);
                } else if (kind.equals(AbstractDocument.ParagraphElementName)) {
                    return new ParagraphView(elem);
                } else if (kind.equals(AbstractDocument.SectionElementName)) {
                    return new BoxView(elem, View.Y_AXIS);
                } else if (kind.equals(StyleConstants.ComponentElementName)) {
                    return new ComponentView(elem);
                } else if (kind.equals(StyleConstants.IconElementName)) {
                    return new IconView(elem);
                }
            }
            return new LabelView(elem);
        }
    }

    private class WrapLabelView extends LabelView {
        public WrapLabelView(Element elem) {
            super(elem);
        }

        @Override
        public float getMinimumSpan(int axis) {
            switch (axis) {
            case View.X_AXIS:
                return 0;
            case View.Y_AXIS:
                return super.getMinimumSpan(axis);
            default:
                throw new IllegalArgumentException("Invalid axis: " + axis);
            }
        }
    }

}
