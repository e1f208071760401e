package de.selsaren.lib.gui;

import de.selsaren.lib.log.QFLogger;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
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

import lombok.Generated;

/**
 * Styled text view that switches between wrapping and non-wrapping layout by swapping editor kits
 * and the viewport child.
 */
public class RichTextView extends AbstractTextView {
	@Generated
	private static final QFLogger logger = new QFLogger("de.selsaren.lib.gui.RichTextView");

    private String configurableName = "RichTextView";

	protected boolean wrap = false;

	private StyledEditorKit nowrapEditorKit;
	private StyledEditorKit wrapEditorKit;

	private JPanel noWrapPanel;

	public RichTextView() {
		this(null, null);
	}

	public RichTextView(String contents) {
		this(contents, null);
	}

	public RichTextView(String contents, StyledDocument doc) {

		if(logger.level >= 7) {
			logger.lvlBuild(7,"RichTextView(String,StyledDocument)", 144).addDetail("contents",contents).addDetail("doc",doc).log();
		}

		textArea = new JTextPane() {
			/* trick to force SwingUtilities.processKeyBindings to not work with this component */
			@Override
			public boolean isManagingFocus() {
				return false;
			}

			@Override
			public void updateUI() {
				super.updateUI();
				// Unset, the look and feel's background stays.
				if (UIManager.getColor("TerminalTextArea.background") != null) {
					setBackground(UIManager.getColor("TerminalTextArea.background"));
				}
				setBorder(new EmptyBorder(1, 2, 2, 2));
				
				// Update local font size (if any):
				final Font uiFont = UIManager.getFont("Label.font");
				final int uiFontSize = (uiFont != null) ? uiFont.getSize() : 0;
				if (uiFontSize > 0) {
					final Font f = getFont();
					if (f != null && f.getSize() != uiFontSize) {
						setFont(f.deriveFont((float)uiFontSize));
					}
					final StyledDocument sd = getStyledDocument();
					if (sd != null && sd.getLength() > 0) {
						final SimpleAttributeSet as = new SimpleAttributeSet();
						StyleConstants.setFontSize(as, uiFontSize);
						sd.setCharacterAttributes(0, sd.getLength(), as, false);
					}
				}
			}
		};
		nowrapEditorKit = (StyledEditorKit) ((JTextPane) textArea).getEditorKit();
		wrapEditorKit = new WrapEditorKit();
		((JTextPane) textArea).setEditorKit(nowrapEditorKit);

		if(doc != null)
			textArea.setDocument(doc);
		textArea.setText(contents);
		textArea.setEditable(false);

		textArea.addFocusListener(this);
		textArea.getDocument().addDocumentListener(this);

        // Always show the vertical scroll bar:
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

	    getVerticalScrollBar().setUnitIncrement(textArea.getFontMetrics(textArea.getFont()).getHeight());
	    getHorizontalScrollBar().setUnitIncrement(textArea.getFontMetrics(textArea.getFont()).getMaxAdvance());

		noWrapPanel = new JPanel();
		noWrapPanel.setLayout(new BorderLayout());
		noWrapPanel.add(textArea, BorderLayout.CENTER);
		setViewportView(noWrapPanel);

		defaultBorder = BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(1, 1, 1, 1),
					BorderFactory.createLoweredBevelBorder()
																				  );
		focusBorder = BorderFactory.createCompoundBorder(
				Borders.STIPPLE,
				BorderFactory.createLoweredBevelBorder()
															 );
		setBorder(null);

		// Add scroll listener since this view is inside a scroll pane:
	    textArea.addKeyListener(scrollListener);

		// InputMap fix:
		SwingUtil.setTextActionsForInputMap(textArea.getInputMap(JComponent.WHEN_FOCUSED));

	}

	@Override
	public JTextPane getTextArea() {
		return (JTextPane)textArea;
	}

	@Override
	public void append(String text) {

		if(logger.level >= 7) {
			logger.lvlBuild(7,"append(String)",244).addDetail("text",text).log();
		}

		// Get style doc:
        StyledDocument doc = ((JTextPane)textArea).getStyledDocument();
		if(doc != null) {
			try {
				int len = doc.getLength();
                int lfi = text.lastIndexOf('\n');
                if(lfi > -1)
                    lfIndex = len + lfi;
				doc.insertString(len, text, null);
			} catch (BadLocationException e) {
				if(logger.level >= 1) {
					logger.lvlBuild(1,"append(String)",256).add("e",e).add("Error when appending text to terminal.").log();
				}
			} catch(Throwable t) {
				if(logger.level >= 1) {
					logger.lvlBuild(1,"append(String)",258).add("t",t).add("Error adding ").add("text",text).add(" to richtextview!").log();
				}
			}
		}

		enforceLimit();
	}

	@Override
	public void append(String text, SimpleAttributeSet attribs) {

		if(logger.level >= 7) {
			logger.lvlBuild(7,"append(String,SimpleAttributeSet)",276).addDetail("text",text).addDetail("attribs",attribs).log();
		}

		// Get style doc:
		StyledDocument doc = ((JTextPane)textArea).getStyledDocument();
		if(doc != null) {
			try {
				int len = doc.getLength();
                int lfi = text.lastIndexOf('\n');
                if(lfi > -1)
                    lfIndex = len + lfi;
				doc.insertString(doc.getLength(), text, attribs);
			} catch (BadLocationException e) {
				if(logger.level >= 1) {
					logger.lvlBuild(1,"append(String,SimpleAttributeSet)",288).add("e",e).add("Error when appending text to terminal.").log();
				}
			} catch(Throwable t) {
				if(logger.level >= 1) {
					logger.lvlBuild(1,"append(String,SimpleAttributeSet)",290).add("t",t).add("Error adding ").add("text",text).add("attribs",attribs).add(" to richtextview!").log();
				}
			}
		}

		enforceLimit();
	}

    @Override
    public void clearCurrentLine() {

		if(logger.level >= 7) {
			logger.lvlBuild(7,"clearCurrentLine()",299).log();
		}

		StyledDocument doc = ((JTextPane) textArea).getStyledDocument();
        if(doc != null) {
	        try {
		        // Delete until LF or clear:
		        if(lfIndex >= 0) {
			        int lfe = lfIndex + 1;
			        doc.remove(lfe, doc.getLength() - lfe);
		        } else
			        clear();
	        } catch(Throwable t) {
				if(logger.level >= 1) {
					logger.lvlBuild(1,"clearCurrentLine()",311).add("t",t).add("Error when clearing text from terminal.").log();
				}
	        }
        }
    }

    @Override
    public void destroy() {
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
	public void setLineWrap(boolean wrap) {
		if(wrap != this.wrap) {
			StyledDocument doc = (StyledDocument) textArea.getDocument();
			final Point viewpos = getViewport().getViewPosition();
			if(wrap) {
				noWrapPanel.remove(textArea);
				((JTextPane) textArea).setEditorKit(wrapEditorKit);
				setViewportView(textArea);
			} else {
				((JTextPane) textArea).setEditorKit(nowrapEditorKit);
				noWrapPanel.add(textArea, BorderLayout.CENTER);
				setViewportView(noWrapPanel);
			}
			textArea.setDocument(doc);
			this.wrap = wrap;
			
			// Restore scroll position:
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (textArea == null) return;
					getViewport().setViewPosition(viewpos);
				}
			});
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();
        setBorder(null);
	}

    /**
	 * Nasty editor kit hack to force wrapping for styled comps.
	 */
	private class WrapEditorKit extends StyledEditorKit {

		private WrapEditorKit() {

			if(logger.level >= 7) {
				logger.lvlBuild(7,"WrapEditorKit.WrapEditorKit()",409).log();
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

			if(logger.level >= 7) {
				logger.lvlBuild(7,"WrapColumnFactory.WrapColumnFactory()",422).log();
			}

		}

		@Override
		public View create(Element elem) {
			String kind = elem.getName();
			if (kind != null) {
				if (kind.equals(AbstractDocument.ContentElementName)) {
					return new WrapLabelView(elem);
				}
				else if (kind.equals(AbstractDocument.ParagraphElementName)) {
					return new ParagraphView(elem);
				}
				else if (kind.equals(AbstractDocument.SectionElementName)) {
					return new BoxView(elem, View.Y_AXIS);
				}
				else if (kind.equals(StyleConstants.ComponentElementName)) {
					return new ComponentView(elem);
				}
				else if (kind.equals(StyleConstants.IconElementName)) {
					return new IconView(elem);
				}
			}

			// default to text display
			return new LabelView(elem);
		}

	}

	private class WrapLabelView extends LabelView {

		public WrapLabelView(Element elem) {
			super(elem);
		}

		@Override
		public float getMinimumSpan(int axis) {
			switch(axis) {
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
