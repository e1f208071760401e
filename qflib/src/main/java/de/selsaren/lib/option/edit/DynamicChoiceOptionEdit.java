/*
 * Extends the choice edit so each choice controls a set of other options in the same OptionGroup:
 * the options listed for the selected choice are shown with their labels, and those listed only
 * for other choices are hidden. The associations are read from resources in init, and
 * updateOptions reapplies visibility after each update and each selection change. Options that did
 * not allow null when first seen are made to allow null while their choice is not selected and to
 * forbid it while it is.
 */
package de.selsaren.lib.option.edit;

import de.selsaren.lib.option.Option;
import de.selsaren.lib.option.group.OptionGroup;
import de.selsaren.lib.util.Misc;
import de.selsaren.lib.util.Reflector;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public
class DynamicChoiceOptionEdit
    extends ChoiceOptionEdit
    implements DynamicChangingEdit
{
    // name of the options associated with every choice
    LinkedList<LinkedList<String>>     choices = new LinkedList<LinkedList<String>>();
    // name of the options that can be set to nullNotOK
    ArrayList<ArrayList<String>> optionsNullNotOK;
    // number of choices
    int numchoices;

    /* ********************************************************
                           M E T H O D S
       ********************************************************
     */

    @Override
    public void init() {
        // super.init already calls update, so updateOptions first runs before the associations
        // below are loaded and walks an empty list; this choices list shadows the inherited label
        // array, which still feeds the combo.
        super.init();
        // load associations
        numchoices = Option.getResources().getInt("option."+option.getName()+".numchoices",0);
        String[] associations;
        for (int i=0; i<numchoices; i++) {
            // Choice i (starting at 1) gets the space-separated option names of resource
            // option.<name>.choice<i>.choiceoptions, so list i-1 lines up with combo index i-1.
            associations = Misc.fastSplit(
                Option.getResources().getString("option."+option.getName()+".choice"+(i+1)+".choiceoptions",""),' '
            );
            choices.add(new LinkedList<>(Arrays.asList(associations)));
        }
    }

    @Override
    public void updateOptions() {
        int selected = combo.getSelectedIndex();

        OptionGroup group = this.getOptionGroup();

        // get the componentlist
        if (group == null) return;
        // The group's component list is read reflectively from its component field; labels are
        // looked up in it below.
        List<Component> complist = (List<Component>) Reflector.safeGet(group.getComponent(),"component",true);

        initializeNullOkayList();

        // show the options of the selected choice, hide the others
        
        for (int choiceIndex=0; choiceIndex<choices.size(); choiceIndex++) {
            for (String name : choices.get(choiceIndex)) {
                if (group == null)
                    continue;
                OptionEdit e = group.findEdit(name);
                if (e != null) {
					// Only options recorded as forbidding null are changed: they allow null while
					// their choice is not selected.
					if (Misc.isObjectInIterable(name, optionsNullNotOK.get(choiceIndex)))
						e.getOption().setNullOK((choiceIndex!=selected));
					// Label einheitlich ein- oder ausblenden
					int  memberIndex = group.getIndexOfMember(e);
					// This assumes the group's component list holds two entries per member, with
					// the label at memberIndex*2+1.
					if (memberIndex>=0)
						complist.get(memberIndex*2+1).setVisible((choiceIndex==selected));
					// When an option is listed under several choices, the last of those choices
					// decides its visibility, since later passes overwrite earlier ones.
					e.setVisible((choiceIndex==selected));
                }
            }
        }
    }

    private void initializeNullOkayList() {

        LinkedList<String> choiceoptions;

        // Built lazily with one slot per choice; a null slot means that choice has not been
        // captured yet.
        if (optionsNullNotOK == null) {
            optionsNullNotOK = new ArrayList<ArrayList<String>>();
            for (int ii=0; ii<numchoices; ii++) {
                optionsNullNotOK.add(null);
            }
        }

        for (int ii=0; ii<numchoices; ii++) {
            if (optionsNullNotOK.get(ii) == null) {
                ArrayList<String> list = new ArrayList<String>();
                choiceoptions = choices.get(ii);
                for (String name : choiceoptions) {
                    OptionEdit e = this.getOptionGroup().findEdit(name);
                    // When a listed edit is not found, the method returns, and this and every
                    // later unfilled slot are retried on the next call; filled slots are kept, so
                    // each option's original null setting is captured before updateOptions changes
                    // it.
                    if (e == null)
                        return; // edit not found yet, try again later
                    else if (! e.getOption().isNullOK()) {
                        list.add(name);
                    }
                }
                optionsNullNotOK.set(ii,list);
            }
        }
    }

    @Override
    public void update(Option o) {
        super.update(o);
        updateOptions();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        updateOptions();
    }

}
