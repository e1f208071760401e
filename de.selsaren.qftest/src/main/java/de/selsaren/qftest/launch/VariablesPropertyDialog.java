/*
 * A JFace dialog with two labelled text fields, prefilled with the initial name and value.
 * createDialogArea builds the fields when the dialog opens, and okPressed copies their text back,
 * so getName and getValue return the edited text after OK and the initial values after Cancel.
 */
package de.selsaren.qftest.launch;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a name and its value, e.g. a test-suite and the id of a node in it.
 */
public class VariablesPropertyDialog extends Dialog
   {
   private final String title, nameLabel, valueLabel;
   private String name, value;
   private Text nameField, valueField;

   /**
    * @param unused not read; the callers pass null
    */
   public VariablesPropertyDialog(Shell parentShell, String title, String initName, String initValue,
                                  Object unused, String nameLabel, String valueLabel)
      {
      super(parentShell);
      this.title = title;
      this.name = initName;
      this.value = initValue;
      this.nameLabel = nameLabel;
      this.valueLabel = valueLabel;
      }

   @Override
   protected void configureShell(Shell shell)
      {
      super.configureShell(shell);
      shell.setText(title);
      }

   @Override
   protected Control createDialogArea(Composite parent)
      {
      Composite comp = (Composite)super.createDialogArea(parent);
      ((GridLayout)comp.getLayout()).numColumns = 2;
      nameField = createField(comp, nameLabel, name);
      valueField = createField(comp, valueLabel, value);
      return comp;
      }

   private Text createField(Composite parent, String label, String text)
      {
      new Label(parent, SWT.NONE).setText(label);
      Text field = new Text(parent, SWT.BORDER);
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.widthHint = 300;
      field.setLayoutData(data);
      // SWT's Text rejects null text, so initName and initValue must not be null.
      field.setText(text);
      return field;
      }

   @Override
   protected void okPressed()
      {
      // The text is read before super.okPressed closes the dialog and disposes the fields.
      name = nameField.getText();
      value = valueField.getText();
      super.okPressed();
      }

   public String getName()
      {
      return name;
      }

   public String getValue()
      {
      return value;
      }
   }
