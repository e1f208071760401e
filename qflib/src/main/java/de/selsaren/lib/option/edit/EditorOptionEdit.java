/*
 * Replaces the inherited text component with a JEditorPane configured from the edit's resources.
 * init runs the superclass setup first, then builds the pane with the option's text, applies
 * border, font, size and scrolling, and adds optional incremental search, regex escaping and popup
 * handlers before the shared post-init steps. getWeight returns the horizontal weight read from
 * the weight resource.
 */
package de.selsaren.lib.option.edit;

import de.selsaren.lib.gui.PopupManager;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.IncrementalSearch;
import de.selsaren.lib.option.RegexEscaper;
import de.selsaren.lib.util.Reflector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 Edit with textarea
 @see OptionEdit
 */

public
class EditorOptionEdit extends SimpleOptionEdit
{
    private static final QFLogger logger = new QFLogger("de.selsaren.lib.option.edit.EditorOptionEdit");
    /* ********************************************************
                  I N S T A N C E   V A R I A B L E N
       ********************************************************
     */
    
    /** the weight (for horizontal positioning)*/
    private double weight;
    /**
     * Wraps the pane when the scroll resource is true, the default; null otherwise.
     */
    private JScrollPane scroll;
    private IncrementalSearch isearch;
    private RegexEscaper regexEscaper;
    
    /* ********************************************************
                       I N I T   A N D   C L E A N U P
       ********************************************************
     */
    @Override
    public void init() {
        super.init();
        String type = getString("type", "text/plain");
        // The content type comes from the type resource, plain text by default; the pane is always
        // focusable but joins focus traversal only while editable and enabled, and never acts as a
        // focus cycle root.
        text = new JEditorPane(type, (String)option.getValue()) {
            @Override
            public boolean isFocusTraversable() {
                return this.isEditable() && this.isEnabled();
            }
            @Override
            public boolean isFocusable() {
                return true;
            }
            @Override
            public boolean isFocusCycleRoot() {
                return false;
            }
        };
        label.setLabelFor(text);
        text.setName("Editor-"+option.getName());
        // Select-on-focus is wired only when requested and the edit is not disabled.
        if (selectOnFocus && !disabled)
            text.addFocusListener(this);

        if (getBoolean("withborder", true))
            text.setBorder(UIManager.getBorder("TextField.border"));
        
        text.setFont(UIManager.getFont("TextField.font"));
        
        // Suche nach dem im Wert von 'font' definierten Font auf dem System
        boolean fontFound = false;
        // The font named by the font resource is applied only if it appears in the list from the
        // toolkit's getFontList, called reflectively; the style and size of the current font are
        // kept.
        String fontName = getString("font", null);
        if (fontName != null) {
            String list[] = (String[])Reflector.safeCall(text.getToolkit(),"getFontList");
            if (list != null) {
                for (int i = 0; i < list.length; i++)
                    if (list[i].equals(fontName)) {
                        fontFound = true;
                        break;
                    }
            }
        }
        
        if (fontFound) {
            Font font = text.getFont();
            text.setFont(new Font(fontName, font.getStyle(), font.getSize()));
        }
        
        if (option.getValue() != null) {
            // setText setzt den Carret, das muss dann ganz unten sein
            text.setText((String)option.getValue());
            // ...per Default auf 0 oben
            text.setCaretPosition(0);
        }
        
        int w,h;
        w = getInt("width", -1);
        h = getInt("height", -1);
        if (getBoolean("scroll", true)) {
            scroll = new JScrollPane(text);
            scroll.setName("ScrollPane-"+option.getName());
            // The scroll pane takes over the pane's border so it is drawn once around the visible
            // area; sizes below 10 are raised, so width -1 and height 200 give 10 x 200.
            scroll.setBorder(text.getBorder());
            text.setBorder(null);
            scroll.setPreferredSize(new Dimension(Math.max(10,w),Math.max(10,h)));
            this.add(scroll, BorderLayout.CENTER);
        } else {
            scroll = null;
            Dimension d = text.getSize();
            // Without scrolling, the preferred size is the larger of the current size and the
            // resource size in each direction.
            text.setPreferredSize(new Dimension(Math.max(d.width,w), Math.max(d.height,h)));
            this.add(text, BorderLayout.CENTER);
        }
        String s = getString("weight", null);
        if (s != null)
            try {
                // An unparsable weight is logged at level 3 and the weight stays 0.0.
                weight = Double.parseDouble(s);
            } catch (NumberFormatException ex) {
                if (logger.level >= 3)
                    logger.lvlBuild(3,"init()",267)
                          .add("ex",ex)
                          .log();
            }
        
        if (disabled)
            setEnabled(false);
        
        if (canIsearch)
            isearch = new IncrementalSearch(text);
        if (canEscapeRegex)
            regexEscaper = new RegexEscaper(this, text);

        // register all possible popup handlers, depending on the canXXX flags
        if (canPopup) {
            // Popup handlers are registered only with canPopup, and each extra handler only when
            // its helper was created above.
            PopupManager.instance().registerPopupHandler(PopupManager.instance(), text);
            if (canIsearch)
                PopupManager.instance().registerPopupHandler(isearch, text);
            if (canEscapeRegex)
                PopupManager.instance().registerPopupHandler(regexEscaper, text);
        }
        maybeCommonPostInitSteps();
    }

    
    /* ********************************************************
                              M E T H O D S
       ********************************************************
     */
    
    @Override
    public double getWeight() {
        return weight;
    }
    
    
}
