package de.selsaren.lib.option;

import de.selsaren.lib.gui.Grid;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.group.OptionGroup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * An OptionGroup that shows its member groups as tabs of a JTabbedPane.
 * The number of tabs is read from {@code numtabs}, the group and the title of
 * each tab from {@code tab&lt;n&gt;.group} and {@code tab&lt;n&gt;.title}.
 * Another tab can only be selected if the values of the current tab pass
 * {@code checkValues}.
 */
public class TabbedOptionGroup extends OptionGroup {

	private static final QFLogger logger = new QFLogger (
			"de.selsaren.lib.option.TabbedOptionGroup"
			);

	protected JTabbedPane pane;

	/**
	 * Construct TabbedOptionGroup which has no name and is empty.
	 */
	protected TabbedOptionGroup () { }

	public TabbedOptionGroup (String name, OptionSet o) {
		super (name, o);
		if (logger.level >= 7) {
			logger.lvlBuild (7, "TabbedOptionGroup(String,OptionSet)", 136)
					.addDetail ("name",    name  )
					.addDetail ("options", o     )
					.log ();
		}
		createMembers ();
	}

	// OptionGroup interface
	@Override
	public Component getComponent () {
		// The pane is built on the first request and then reused, so later changes to members do
		// not show up in it.
		if (pane == null) makePane ();
		return pane;
	}

	// Non-public methods
	@Override
	protected void createMembers () {
		if (logger.level >= 7) {
			logger.lvlBuild (7, "createMembers()", 175)
					.log ();
		}

		Option.getResources ();

		members = new ArrayList<> ();
		// A missing numtabs gives -1, so the loop below does not run and the group has no tabs.
		int numtabs = getInt ("numtabs", -1);
		if (numtabs < 0 && logger.level >= 1) {
			logger.lvlBuild (1, "createMembers()", 182)
					.add ("No numtabs for TabbedOptionGroup "  )
					.add (name                                 )
					.log ();
		}

		// Tabs are numbered from 1. A tab without a group, or whose group cannot be made, is
		// skipped.
		for (int i = 1; i <= numtabs; i ++) {
			String gr = getString ("tab" + i + ".group", null);
			if (gr == null) {
				if (logger.level >= 1) {
					logger.lvlBuild (1, "createMembers()", 188)
							.add ("No group for tab "          )
							.add (i                            )
							.add (" in TabbedOptionGroup "     )
							.add (name                         )
							.log ();
				}
				continue;
			}
			OptionGroup g = makeGroup (gr, options);
			if (g != null) {
				g.setParentGroup (this);
				members.add (g);
			}
		}
	}

	protected void makePane () {
		if (logger.level >= 7) {
			logger.lvlBuild (7, "makePane()", 205)
					.log ();
		}

		Option.getResources ();

		pane = new JTabbedPane ();
		pane.setName ("OptionGroup-" + name + "-" + options.getConfigurableName ());
		for (int i = 0; i < members.size (); i ++) {
			// Member i takes its title from tab<i+1>.title, so titles follow member position
			// rather than the tab number that supplied the group.
			String tit = getString ("tab" + (i + 1) + ".title", "Missing title");
			Component c = ((OptionGroup)members.get (i)).getComponent ();
			if ((c instanceof Grid) && ((Grid)c).needGlue ()) {
				((Grid)c).addGlue ();
			}
			// Wrap the component so that an existing border is kept
			if (!(c instanceof JComponent) || ((JComponent)c).getBorder () != null) {
				// A non-JComponent cannot carry a border, so it is wrapped as well. After this
				// step c is always a JComponent, which the cast below relies on.
				JPanel panel = new JPanel ();
				panel.setLayout (new BorderLayout ());
				panel.add (c, BorderLayout.CENTER);
				c = panel;
			}
			((JComponent)c).setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));
			pane.addTab (tit, c);
		}
		// This model refuses a tab change while the current member fails checkValues. An old index
		// of -1 means nothing is selected yet, so the first selection is never refused.
		pane.setModel (new DefaultSingleSelectionModel () {
			@Override
			public void setSelectedIndex (int index) {
				int old = getSelectedIndex ();
				if (index != old && old != -1 && !((OptionGroup)members.get (old)).checkValues ()) return;

				super.setSelectedIndex (index);
			}
		});
		if (pane.getTabCount () > 0) pane.setSelectedIndex (0);
		if (disabled) setEnabled (false);

		makeBorder (pane);
	}

}
