/*
 * Loads the panel's description into the shared option resources, builds an option set of five
 * options, and shows the "prefs" group of that set in a confirm dialog on the event dispatch
 * thread. The resources must be added before OptionGroup.makeGroup, which looks groups and labels
 * up by name. Each OK validates the fields. Only values that pass are read into the options and
 * printed, and Cancel prints "cancelled".
 */
import de.selsaren.lib.option.BooleanOption;
import de.selsaren.lib.option.ChoiceOption;
import de.selsaren.lib.option.KeyOption;
import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.OptionSet;
import de.selsaren.lib.option.StringOption;
import de.selsaren.lib.option.TextOption;
import de.selsaren.lib.option.group.OptionGroup;

import java.io.StringReader;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows the options panel of a small option set in a dialog. OK checks the values (a refused one
 * keeps the dialog open, with the focus in its field), reads them into the set and prints it.
 */
public class OptionsPanelExample {

    /** The panel: two tabs, the first with a radio group inside, described as option resources. */
    static final String RESOURCES = """
            option.group.prefs.type=tab
            option.group.prefs.numtabs=2
            option.group.prefs.tab1.group=general
            option.group.prefs.tab1.title=General
            option.group.prefs.tab2.group=editor
            option.group.prefs.tab2.title=Editor
            option.group.general.type=plain
            option.group.general.members=user verbose group.mode
            option.group.mode.type=radio
            option.group.mode.option=mode
            option.group.mode.frame=true
            option.group.mode.title=Mode
            option.group.mode.numchoices=3
            option.group.mode.choice1.label=Fast
            option.group.mode.choice2.label=Safe
            option.group.mode.choice3.label=Off
            option.group.editor.type=plain
            option.group.editor.members=notes save
            option.user.label=User name (not empty)
            option.verbose.label=Verbose output
            option.notes.label=Notes
            option.notes.height=4
            option.notes.numbers=true
            option.save.label=Shortcut for saving (click, then press the keys)
            """;

    public static void main(String[] args) throws Exception {
        Properties resources = new Properties();
        // Properties.load reads one key=value pair per line of the text block.
        resources.load(new StringReader(RESOURCES));
        // Without these resources, makeGroup finds no group named "prefs".
        Option.getResources().addResources(resources);

        OptionSet set = new OptionSet("example");
        set.add(new StringOption("user", "ann", false));
        set.add(new BooleanOption("verbose", true));
        set.add(new ChoiceOption("mode", 2, true, 3));
        set.add(new TextOption("notes", "first line\nsecond line"));
        set.add(new KeyOption("save", KeyOption.DEFVAL_KEYSTROKE_SAVE_FILE_CLASSIC));

        // invokeAndWait runs the dialog on the event dispatch thread and blocks main until the
        // lambda returns, so System.exit comes only after an answer.
        SwingUtilities.invokeAndWait(() -> {
            OptionGroup group = OptionGroup.makeGroup("prefs", set);
            // The same component is shown again after a refused value, so the user's edits stay in
            // its fields. Cancel or closing the dialog ends the loop.
            while (JOptionPane.showConfirmDialog(null, group.getComponent(), "Options", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                // Checking comes first, so a refused value is never read into its option.
                if (group.checkValues()) {
                    // Copies the field values into the options, before the observers are told.
                    group.readValues();
                    group.notifyOptionObservers();
                    for (Option option : set.getOptions()) {
                        // A KeyOption is printed as its key stroke text; every other option is
                        // printed as its value.
                        System.out.println(option.getName() + " = " + (option instanceof KeyOption
                                ? ((KeyOption) option).getKeyStrokeAsString() : option.getValue()));
                    }
                    // Leaves the lambda, skipping the "cancelled" line.
                    return;
                }
            }
            System.out.println("cancelled");
        });
        // The event dispatch thread is not a daemon thread and would keep the JVM running after
        // the dialog.
        System.exit(0);
    }
}
