/*
 * Shows an option's text as a read-only vertical stack of labels, one per newline-separated line,
 * with blank lines rendered as label-high spacers. init reads the disabled flag and then calls
 * update, which rebuilds every child from the option's String value, or from the "label" setting
 * when the value is null. isModified always returns false, checkValue always returns true and
 * readValue does nothing.
 */
package de.selsaren.lib.option.edit;

import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.Option;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class LabelOptionEdit extends OptionEdit {
    private static final QFLogger logger=new QFLogger("de.selsaren.lib.option.edit.LabelOptionEdit");

    public LabelOptionEdit() {
        if (logger.level>=7)
        	logger.lvlBuild(7,"LabelOptionEdit()",65).log();
    }

    protected void init() {
        if (logger.level>=7)
        	logger.lvlBuild(7,"init()",81).log();
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
        // Must be read before update, because update picks each label's colour from this flag.
        disabled=getBoolean("disabled",false);
        update(option);
    }

    @Override
	public void update(Option op) {
        if (logger.level>=7)
        	logger.lvlBuild(7,"update(Option)",100).addDetail("option",op).log();
        option=op;
        removeAll();
        // A non-String value leaves the panel empty, since removeAll has already run.
        if (op.getValue()!=null&&!(op.getValue() instanceof String)) {
            return;
        }
        String value=(String)op.getValue();
        if (value==null) {
            value=getString("label",null);
        }
        // Example: "a\n\nb" gives label "a", a spacer, then label "b". A trailing newline, as in
        // "a\n", ends the loop with no extra spacer. An empty string gives one spacer.
        while (value!=null) {
            int index=value.indexOf("\n");
            if (index>=0) {
                if (index==0) {
                    add(new Empty());
                } else {
                    JLabel label=createLabel(value.substring(0,index));
                    label.setForeground(UIManager.getColor(disabled?"textInactiveText":"textText"));
                    add(label);
                }
                if (index==value.length()-1) {
                    value=null;
                } else {
                    value=value.substring(index+1);
                }

            } else {
            	if ("".equals(value)) {
            		add(new Empty());
            	} else {
                	JLabel label=createLabel(value);
                	label.setForeground(UIManager.getColor(disabled?"textInactiveText":"textText"));
            		add(label);
            		updateUI();
            	}
                value=null;
            }
        }
        invalidate();
    }

	@Override
	public boolean isModified() { return false; }

	@Override
	public boolean checkValue() { return true; }

	@Override
	public void readValue() {}

	protected JLabel createLabel(String text) {
		if (logger.level>=7)
        	logger.lvlBuild(7,"createLabel(String)",195).addDetail("text",text).log();
		return new JLabel(text);
	}

    @Override
	public void setEnabled(boolean value) {
        // A disabled edit stays inactive even when enabled. Only JLabel children are recoloured,
        // so spacers are skipped.
        if (disabled) value=false;
        Component[] children=getComponents();
        for (int i=0;i<children.length;i++) {
            if(children[i] instanceof JLabel)
                ((JLabel)children[i]).setForeground(UIManager.getColor(value?"textText":"textInactiveText"));
        }
    }

    private static class Empty extends Component {

        private int height;

        public Empty() {
            // Takes its height from a sample label's preferred height, so a blank line matches a
            // text line; the width stays 1.
            this.height=new JLabel("Xyz").getPreferredSize().height;
        }

        @Override
		public Dimension getPreferredSize() {
            return new Dimension(1,height);
        }
    }
}
