/*
 * Provides the Eclipse launch-configuration tab that sets up a QF-Test run on top of the
 * platform's external-tools main tab. It builds three sections: the executable location, a combo
 * that picks another launch configuration as the system under test, and a table of startup nodes
 * that pairs a test-suite with a node ID. initializeFrom copies the stored attributes into the
 * widgets, and performApply writes them back. isValid checks the location first and then asks the
 * executable, or the app bundle's Info.plist on Mac OS X, for its version, which must be 4.1.0 or
 * newer. Version results go into a static cache keyed by version directory, which all tabs share
 * and getVersionMap exposes.
 */
package de.selsaren.qftest.launch;

import de.selsaren.lib.util.Misc;
import de.selsaren.lib.util.Pair;
import de.selsaren.qftest.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.externaltools.internal.launchConfigurations.ExternalToolsCoreUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.SWTFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.externaltools.internal.launchConfigurations.ExternalToolsLaunchConfigurationMessages;
import org.eclipse.ui.externaltools.internal.launchConfigurations.ExternalToolsMainTab;
import org.eclipse.ui.externaltools.internal.model.ExternalToolsPlugin;

/**
 * Reuses the inherited location field, modify listener (fListener) and the fInitializing flag, and
 * adds the SUT combo and the startup-node table.
 */
public class QFSMainTab extends ExternalToolsMainTab
   {
   /**
    * Maps a QF-Test version directory, as an OS path string, to a pair of (version accepted,
    * version text). It is static, so every tab instance and caller of getVersionMap reads and
    * writes the same entries.
    */
   private static HashMap<String, Pair<Boolean, String>> versionMap = new HashMap<String, Pair<Boolean, String>>();

   /**
    * Set by initializeFrom to the configuration that was loaded last.
    */
   private ILaunchConfiguration launchConfiguration;
   /**
    * Read-only combo whose first entry is always "QF-Test only", followed by the names of the
    * other launch configurations.
    */
   private Combo launchConfigCombobox;
   /**
    * Table with two columns: column 0 holds the test-suite and column 1 holds the node ID. It is
    * null until createVariablesComponent has run, and performApply and updateVariables check for
    * that.
    */
   private Table propsTable;
   /**
    * Both buttons start disabled; the table's selection listener enables them depending on how
    * many rows are selected.
    */
   private Button removePropButton, editPropButton;
   /**
    * Two-column composite that holds the table and the button column beside it.
    */
   private Composite comp;

   @Override
   public void createControl(Composite parent)
      {
      Composite mainComposite = new Composite(parent, SWT.NONE);
      // Registers the composite as this tab's control before it is filled, so the tab shows
      // whatever the create methods add below.
      setControl(mainComposite);
      mainComposite.setFont(parent.getFont());
      GridLayout layout = new GridLayout();
      layout.numColumns = 1;
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      mainComposite.setLayout(layout);
      mainComposite.setLayoutData(gridData);
      // Sections are stacked top to bottom in one column in call order: location, SUT combo,
      // startup-node table, then a spacer.
      createLocationComponent(mainComposite);
      createLaunchConfigComboComponent(mainComposite);
      createVariablesComponent(mainComposite);
      createVerticalSpacer(mainComposite, 1);
      Dialog.applyDialogFont(parent);
      }

   /**
    * Hands out the live shared cache rather than a copy, so any change made through it is seen by
    * later isValidQFTestVersion calls.
    */
   public static HashMap<String, Pair<Boolean, String>> getVersionMap()
      {
      return versionMap;
      }

   @Override
   public String getName()
      {
      return "Main";
      }

   @Override
   protected String getLocationLabel()
      {
      return "QF-Test executable:";
      }

   @Override
   protected void createWorkDirectoryComponent(Composite parent)
      {
      Group group = new Group(parent, SWT.NONE);
      String groupName = "QF-Test version directory";
      group.setText(groupName);
      GridLayout layout;
      GridData gridData;
      layout = new GridLayout();
      layout.numColumns = 1;
      gridData = new GridData(GridData.FILL_HORIZONTAL);
      group.setLayout(layout);
      group.setLayoutData(gridData);
      workDirectoryField = new Text(group, SWT.BORDER);
      GridData data = new GridData(GridData.FILL_HORIZONTAL);
      data.widthHint = 200;
      workDirectoryField.setLayoutData(data);
      workDirectoryField.addModifyListener(fListener);
      addControlAccessibleListener(workDirectoryField, group.getText());
      Composite buttonComposite = new Composite(group, SWT.NONE);
      layout = new GridLayout();
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      // Three columns so that the three push buttons sit side by side, aligned to the right edge
      // of the group.
      layout.numColumns = 3;
      gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
      buttonComposite.setLayout(layout);
      buttonComposite.setLayoutData(gridData);
      buttonComposite.setFont(parent.getFont());
      workspaceWorkingDirectoryButton = createPushButton(buttonComposite,
                                                         ExternalToolsLaunchConfigurationMessages.ExternalToolsMainTab_Browse_Wor_kspace____6, null);
      workspaceWorkingDirectoryButton.addSelectionListener(fListener);
      addControlAccessibleListener(workspaceWorkingDirectoryButton,
                                   group.getText() + " " + workspaceWorkingDirectoryButton.getText()); //$NON-NLS-1$
      fileWorkingDirectoryButton = createPushButton(buttonComposite,
                                                    ExternalToolsLaunchConfigurationMessages.ExternalToolsMainTab_Browse_F_ile_System____7, null);
      fileWorkingDirectoryButton.addSelectionListener(fListener);
      addControlAccessibleListener(fileWorkingDirectoryButton, group.getText() + " " + fileWorkingDirectoryButton.getText()); //$NON-NLS-1$
      variablesWorkingDirectoryButton = createPushButton(buttonComposite, ExternalToolsLaunchConfigurationMessages.ExternalToolsMainTab_32, null);
      variablesWorkingDirectoryButton.addSelectionListener(fListener);
      addControlAccessibleListener(variablesWorkingDirectoryButton, group.getText() + " " + variablesWorkingDirectoryButton.getText()); //$NON-NLS-1$
      }

   /**
    * Creates the SUT group with a read-only drop-down and fills it right away, so the entries
    * exist before initializeFrom tries to select the stored name.
    */
   protected void createLaunchConfigComboComponent(Composite parent)
      {
      Group group = new Group(parent, SWT.NONE);
      group.setText("Run configuration to be used as SUT:");
      GridLayout layout;
      GridData gridData;
      layout = new GridLayout();
      layout.numColumns = 1;
      gridData = new GridData(GridData.FILL_HORIZONTAL);
      group.setLayout(layout);
      group.setLayoutData(gridData);
      this.launchConfigCombobox = SWTFactory.createCombo(group, SWT.DROP_DOWN | SWT.READ_ONLY, 1, null);
      this.launchConfigCombobox.addModifyListener(fListener);
      this.fillLaunchConfigs();
      }

   /**
    * Appends entries to the combo without clearing existing ones. It asks the launch manager for
    * every configuration and keeps those that isValidLaunchType accepts.
    */
   public void fillLaunchConfigs()
      {
      ILaunchConfiguration[] configurations;
      try
         {
         // "QF-Test only" is also the default that updateUsedLaunchConfig applies when no SUT
         // configuration is stored.
         this.launchConfigCombobox.add("QF-Test only");
         configurations = this.getLaunchManager().getLaunchConfigurations();
         for(int i = 0; i < configurations.length; i++)
            {
            ILaunchConfiguration configuration = configurations[i];
            @SuppressWarnings("unused")
            String stringRep = configuration.getType().getName() + " : " + configuration.getName();
            // Leaves out configurations of the QF-Test type itself and any whose type cannot be
            // read.
            if(this.isValidLaunchType(configuration))
               {
               this.launchConfigCombobox.add(configuration.getName());
               }
            }
         // The height is capped at 20 rows and based on the number of all configurations,
         // including filtered ones. For example, 3 configurations give 3 visible rows.
         this.launchConfigCombobox.setVisibleItemCount(Math.min(configurations.length, 20));
         }
      catch(CoreException e)
         {
         // If the launch manager fails, the error is logged and the combo keeps whatever entries
         // were added before the failure, at least "QF-Test only".
         Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "de.selsaren.qftest", "fill launch config", e));
         }
      }

   @Override
   public void initializeFrom(ILaunchConfiguration configuration)
      {
      this.launchConfiguration = configuration;
      fInitializing = true;
      updateUsedLaunchConfig(configuration);
      updateLocation(configuration);
      updateVariables(configuration);
      fInitializing = false;
      setDirty(false);
      }

   /**
    * Shows the stored SUT name in the combo. If reading fails, the error is logged twice, to this
    * plugin's log and to the external-tools log, and the combo is left unchanged.
    */
   protected void updateUsedLaunchConfig(ILaunchConfiguration configuration)
      {
      String usedConfigName = "QF-Test only";
      try
         {
         // A configuration without the attribute gets "QF-Test only".
         usedConfigName = configuration.getAttribute("qfs_used_launch_config", "QF-Test only");
         this.launchConfigCombobox.setText(usedConfigName);
         }
      catch(CoreException ce)
         {
         Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "de.selsaren.qftest", "update launch config", ce));
         ExternalToolsPlugin.getDefault().log(ExternalToolsLaunchConfigurationMessages.ExternalToolsMainTab_Error_reading_configuration_10,
                                              ce);
         }
      }

   @Override
   public void performApply(ILaunchConfigurationWorkingCopy configuration)
      {
      String usedLaunchConfigName = this.launchConfigCombobox.getText();
      // Setting null on a launch-configuration working copy removes the attribute instead of
      // storing an empty string.
      if(usedLaunchConfigName.length() == 0)
         {
         configuration.setAttribute("qfs_used_launch_config", (String)null);
         }
      else
         {
         configuration.setAttribute("qfs_used_launch_config", usedLaunchConfigName);
         }
      // The location is stored trimmed. An all-blank field removes the attribute.
      String location = locationField.getText().trim();
      if(location.length() == 0)
         {
         configuration.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", (String)null);
         }
      else
         {
         configuration.setAttribute("org.eclipse.ui.externaltools.ATTR_LOCATION", location);
         }
      if(propsTable != null)
         {
         List<String> properties = new ArrayList<String>();
         for(TableItem item: propsTable.getItems())
            {
            String name = item.getText(0);
            String value = item.getText(1);
            // Rows with a blank name are dropped. Only the name is trimmed; the value is kept as
            // typed. For example, the row (" a.qft ", "id1") is stored as "a.qft=id1".
            if(name != null && name.trim().length() > 0)
               {
               String prop = name.trim() + "=" + (value == null ? "" : value);
               properties.add(prop);
               }
            }
         configuration.setAttribute("qfs_startup_nodes", properties);
         }
      // isValid reads this flag as newConfig. Once applied, a configuration counts as existing, so
      // location problems are then shown as errors rather than hints.
      configuration.setAttribute("editedByExternalToolsMainTab", false);
      }

   @Override
   public boolean isValid(ILaunchConfiguration launchConfig)
      {
      setErrorMessage(null);
      setMessage(null);
      boolean newConfig = false;
      try
         {
         // If the attribute cannot be read, newConfig stays false and location problems are
         // reported as errors.
         newConfig = launchConfig.getAttribute("editedByExternalToolsMainTab", false);
         }
      catch(CoreException e)
         {
         // ignored, treated as an existing configuration
         }
      if(!validateLocation(newConfig))
         {
         return false;
         }
      boolean isValidVersion = isValidQFTestVersion(launchConfig);
      if(!isValidVersion)
         {
         setErrorMessage("QF-Test version has to be newer or equal 4.1.0!");
         return false;
         }

      return true;
      }

   /**
    * Returns whether the launch type of the given launch configuration
    * can be determined and differs from the QF-Test launch configuration type.
    */
   public boolean isValidLaunchType(ILaunchConfiguration launchConfig)
      {
      String id = null;
      try
         {
         // If the type cannot be read, id stays null and the method returns false, so the
         // configuration is left out of the combo.
         id = launchConfig.getType().getIdentifier();
         }
      catch(CoreException e)
         {
         e.printStackTrace();
         }
      if(id != null && !id.equals("de.selsaren.qftest.launchConfigurationType_ID"))
         {
         return true;
         }
      return false;
      }

   /**
    * Checks whether the configured location points to an existing QF-Test
    * executable of version 4.1.0 or newer. The result is cached per QF-Test
    * version directory, except on Mac OS X.
    *
    * @param launchConfig the launch configuration to check
    * @return true if version 4.1 or above
    */
   public static boolean isValidQFTestVersion(ILaunchConfiguration launchConfig)
      {
      IPath configuredLocation = null;
      try
         {
         // Failing to resolve the location attribute is logged and reported as an invalid version.
         configuredLocation = ExternalToolsCoreUtil.getLocation(launchConfig);
         }
      catch(CoreException e)
         {
         Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "de.selsaren.qftest", "get work dir location", e));
         return false;
         }
      IPath location = null;
      if(configuredLocation != null)
         {
         // Only known QF-Test launcher names are accepted: six .exe names on Windows and four
         // names elsewhere, Mac OS X included. Any other file name leaves location null, and the
         // method returns false.
         if(Misc.OS_IS_WINDOWS)
            {
            String exe = configuredLocation.lastSegment();
            if(("qftest.exe".equals(exe)) || ("qftestc.exe".equals(exe)) || ("qftest64.exe".equals(exe))
               || ("qftestc64.exe".equals(exe)) || ("qftest32.exe".equals(exe))
               || ("qftestc32.exe".equals(exe)))
               {
               location = configuredLocation;
               }
            }
         else
            // unix
            {
            String exe = configuredLocation.lastSegment();
            if(("QF-Test".equals(exe)) || ("qftest".equals(exe)) || ("qftestc".equals(exe)) || ("qftest.ksh".equals(exe)))
               {
               location = configuredLocation;
               }
            }
         }
      if(location != null && location.toFile() != null && location.toFile().exists())
         {
         String executablePath = location.toOSString();
         String versionNumber = "";
         // Removes the executable and its folder to get the cache key. For example,
         // /opt/qftest/qftest-4.1.0/bin/qftest has five segments, uptoSegment(3) keeps three, and
         // the key is /opt/qftest/qftest-4.1.0.
         IPath qftestFolder = location.uptoSegment(location.segmentCount() - 2);
         Pair<Boolean, String> version = versionMap.get(qftestFolder.toOSString());
         // On Mac OS X the cache is ignored and the version is read again on every call, although
         // the result is still stored at the end.
         if(version == null || Misc.OS_IS_MAC_OS_X)
            {
            // Starts as rejected, so it stays rejected when no line yields a version of 4.1.0 or
            // newer, or when the process cannot be run.
            version = new Pair<Boolean, String>(false, "");
            try
               {
               // Elsewhere, the executable itself is run in batch mode to print its version.
               String[] cmd = { executablePath, "-batch", "-version", "-nomessagewindow" };
               if(Misc.OS_IS_MAC_OS_X)
                  {
                  // Strips five segments to reach the bundle's Contents folder. For example,
                  // X.app/Contents/Resources/qftest/qftest-current/bin/qftest becomes
                  // X.app/Contents, and the plist version key is read with the defaults command.
                  final String contentFolder = location.uptoSegment(location.segmentCount() - 5).toOSString();
                  final String pListLocation = contentFolder + "/Info.plist";
                  cmd = new String[] { "defaults", "read", pListLocation, "CFBundleShortVersionString" };
                  }
               Process process = Runtime.getRuntime().exec(cmd);
               String line = "";
               BufferedReader input;
               if(Misc.OS_IS_MAC_OS_X)
                  {
                  input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                  }
               else
                  {
                  // The batch version output is read from the error stream. On Mac, defaults
                  // prints to standard output instead.
                  input = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                  }
               // Every output line is scanned until the stream ends. A matching line below 410
               // does not reset version, so once a line is accepted the result stays true, holding
               // the text of the last accepted line.
               while((line = input.readLine()) != null)
                  {
                  int qf_version = -1;
                  Pattern versionPatt = Pattern.compile("([0-9]+\\.[0-9]\\.[0-9])");
                  Matcher versionMatcher = versionPatt.matcher(line);
                  Pattern suffixPatt = Pattern.compile("([0-9]+\\.[0-9]\\.[0-9]-.* \\()"); // beta versions suffix
                  Matcher suffixMatcher = suffixPatt.matcher(line);
                  if(versionMatcher.find())
                     {
                     try
                        {
                        versionNumber = versionMatcher.group(0);
                        // Dots are removed to get an integer. For example, "4.1.0" becomes 410,
                        // which passes, and "4.0.9" becomes 409, which fails. The pattern allows
                        // only one digit each for minor and patch.
                        String versionDigits = versionNumber.replace(".", "");
                        qf_version = Integer.parseInt(versionDigits);
                        if(qf_version >= 410)
                           {
                           // When a suffix follows the number, the text up to " (" is kept. For
                           // example, "5.2.3-rc (" loses "(" and is trimmed to "5.2.3-rc".
                           if(suffixMatcher.find()) // gets something while the version is a beta version
                              {
                              String versionWithSuffix = suffixMatcher.group(0);
                              versionWithSuffix = versionWithSuffix.replace("(", "");
                              versionNumber = versionWithSuffix.trim();
                              version = new Pair<Boolean, String>(true, versionNumber);
                              }
                           else // no beta version
                              {
                              version = new Pair<Boolean, String>(true, versionNumber);
                              }
                           }
                        }
                     catch(NumberFormatException e)
                        {
                        e.printStackTrace();
                        }
                     }
                  }
               // If an IOException occurs, it is printed and the rejected default pair is still
               // cached below for this directory.
               input.close();
               }
            catch(IOException e)
               {
               e.printStackTrace();
               }
            }
         versionMap.put(qftestFolder.toOSString(), version);
         // Every existing, recognised executable ends here, so its cache entry is written even
         // when the check fails.
         return version.getFirst();
         }
      return false;
      }

   /**
    * Returns the path as given, unless it is not a file on Mac OS X. In that case it looks for the
    * launcher inside an app bundle, and falls back to the original path if that bin folder does
    * not exist.
    */
   protected static File locationOfExecutable(String expandedLocation)
      {
      File location = new File(expandedLocation);
      if(!location.isFile() && Misc.OS_IS_MAC_OS_X)
         {
         String binDirPath = expandedLocation;
         int appPathEndIndex = binDirPath.indexOf(".app");
         if(appPathEndIndex > -1)
            {
            binDirPath = binDirPath.substring(0, appPathEndIndex);
            }
         // For example, "/Applications/QF-Test.app/x" is cut at ".app" and extended to
         // "/Applications/QF-Test.app/Contents/Resources/qftest/qftest-current/bin", with "qftest"
         // in it as the result. A path without ".app" gets the suffix appended directly.
         binDirPath += ".app/Contents/Resources/qftest/qftest-current/bin";
         File baseDir = new File(binDirPath);
         if(baseDir != null && baseDir.exists())
            {
            location = new File(baseDir, "qftest");
            }
         }
      return location;
      }

   @Override
   protected boolean validateLocation(boolean newConfig)
      {
      String location = locationField.getText().trim();
      // For an empty field, a new configuration gets a prompt message, while an existing one gets
      // an error.
      if(location.length() < 1)
         {
         if(newConfig)
            {
            setErrorMessage(null);
            setMessage("Please specify the location of the QF-Test executable");
            }
         else
            {
            setErrorMessage("QF-Test executable location cannot be empty");
            setMessage(null);
            }
         return false;
         }
      String expandedLocation = null;
      boolean wasExpanded = false;
      try
         {
         // A substitution error that also fails validation reaches the catch below, and its status
         // message is shown.
         expandedLocation = resolveValue(location);
         if(expandedLocation == null)
            {
            // Expressions whose variables validate but cannot be substituted yet are accepted
            // without any file check.
            return true;
            }
         // True when variables changed the text. The typed expression is then kept in the field
         // rather than replaced by a plain path.
         wasExpanded = !expandedLocation.equals(location);
         }
      catch(CoreException e)
         {
         setErrorMessage(e.getStatus().getMessage());
         return false;
         }
      // On Mac OS X this may map an app-bundle path to the launcher inside it.
      File file = locationOfExecutable(expandedLocation);
      if(!file.exists())
         {
         if(!newConfig)
            {
            setErrorMessage("QF-Test executable location does not exist");
            }
         return false;
         }
      if(!file.isFile())
         {
         if(!newConfig)
            {
            setErrorMessage("QF-Test executable location is not a file");
            }
         return false;
         }
      String exePath = file.getAbsolutePath();
      // A literal path is replaced by the absolute path of the file that was found. For example,
      // "/Applications/QF-Test.app" becomes the bin/qftest path inside the bundle, so the stored
      // location then has a launcher name that isValidQFTestVersion accepts.
      if(!wasExpanded && !exePath.equals(expandedLocation))
         {
         locationField.setText(exePath);
         }
      return true;
      }

   /**
    * Builds the startup-node table with Add, Edit and Remove buttons. Every change made through
    * them goes through entriesChanged, so the dialog sees the tab as dirty.
    */
   protected void createVariablesComponent(Composite parent)
      {
      Group group = new Group(parent, SWT.NONE);
      group.setText("Startup nodes:");
      GridLayout layout;
      GridData gridData;
      layout = new GridLayout();
      layout.numColumns = 2;
      gridData = new GridData(GridData.FILL_BOTH);
      group.setLayout(layout);
      group.setLayoutData(gridData);
      comp = SWTFactory.createComposite(group, parent.getFont(), 2, 0, GridData.FILL_BOTH, 0, 0);
      TableViewer tableViewer = new TableViewer(comp, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
      // A double-click edits only when exactly one row is selected.
      tableViewer.addDoubleClickListener(new IDoubleClickListener()
         {
         public void doubleClick(DoubleClickEvent event)
            {
            TableItem[] selection = propsTable.getSelection();
            if(selection.length == 1)
               {
               editProperty(selection[0].getText(0), selection[0].getText(1));
               }
            }
         });
      // Zero rows disables both buttons, one row enables both, and several rows enable only
      // Remove, because editing works on a single row.
      tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
         {
         public void selectionChanged(SelectionChangedEvent event)
            {
            TableItem[] items = propsTable.getSelection();
            if(items == null || items.length == 0)
               {
               editPropButton.setEnabled(false);
               removePropButton.setEnabled(false);
               }
            else if(items.length == 1)
               {
               editPropButton.setEnabled(true);
               removePropButton.setEnabled(true);
               }
            else
               {
               editPropButton.setEnabled(false);
               removePropButton.setEnabled(true);
               }
            }
         });
      propsTable = tableViewer.getTable();
      propsTable.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 0, 0));
      propsTable.setLinesVisible(true);
      propsTable.setHeaderVisible(true);
      final TableColumn propColumn = new TableColumn(propsTable, SWT.NONE, 0);
      propColumn.setWidth(400);
      propColumn.setText("Test-suite");
      final TableColumn valueColumn = new TableColumn(propsTable, SWT.NONE, 1);
      valueColumn.setWidth(200);
      valueColumn.setText("QF-Test ID of node");
      // Final copies are kept for the anonymous resize listener below.
      final Table tref = propsTable;
      final Composite tableComposite = comp;
      tableComposite.addControlListener(new ControlAdapter()
         {
         public void controlResized(ControlEvent e)
            {
            // Shares the client width between the two columns. For example, a width of 600 with a
            // trim width of 4 gives 594, minus the scrollbar width if rows overflow the height.
            // Then propColumn gets 594/2-1=296 and valueColumn gets 298.
            Rectangle area = tableComposite.getClientArea();
            Point size = tref.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            ScrollBar vBar = tref.getVerticalBar();
            int width = area.width - tref.computeTrim(0, 0, 0, 0).width - 2;
            if(size.y > area.height + tref.getHeaderHeight())
               {
                  // Subtract the scrollbar width from the total column width
                  // if a vertical scrollbar will be required
               Point vBarSize = vBar.getSize();
               width -= vBarSize.x;
               }
            Point oldSize = tref.getSize();
            if(oldSize.x > area.width)
               {
                  // table is getting smaller so make the columns
                  // smaller first and then resize the table to
                  // match the client area width
               propColumn.setWidth(width / 2 - 1);
               valueColumn.setWidth(width - propColumn.getWidth());
               tref.setSize(area.width, area.height);
               }
            else
               {
                  // table is getting bigger so make the table
                  // bigger first and then make the columns wider
                  // to match the client area width
                  tref.setSize(area.width, area.height);
                  propColumn.setWidth(width / 2 - 1);
                  valueColumn.setWidth(width - propColumn.getWidth());
               }
            }
         });
      // The composite has two columns and the table fills the first. Each button therefore lands
      // in the second column, and an empty Label fills the first column of each following row.
      Button addPropButton = new Button(comp, SWT.NONE);
      addPropButton.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
      addPropButton.setText("Add..");
      addPropButton.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent e)
            {
            addProperty();
            }
         });
      new Label(comp, SWT.NONE);
      editPropButton = new Button(comp, SWT.NONE);
      editPropButton.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
      editPropButton.setText("Edit..");
      editPropButton.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent e)
            {
            if(propsTable.getSelectionCount() > 0)
               {
               TableItem[] selection = propsTable.getSelection();
               if(selection.length == 1)
                  {
                  editProperty(selection[0].getText(0), selection[0].getText(1));
                  }
               }
            }
         });
      new Label(comp, SWT.NONE);
      editPropButton.setEnabled(false);

      removePropButton = new Button(comp, SWT.NONE);
      removePropButton.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
      removePropButton.setText("Remove");
      removePropButton.addSelectionListener(new SelectionAdapter()
         {
         public void widgetSelected(SelectionEvent e)
            {
            if(propsTable.getSelectionCount() > 0)
               {
               // Removes all selected rows at once by index and then marks the tab dirty.
               propsTable.remove(propsTable.getSelectionIndices());
               entriesChanged();
               }
            }
         });
      removePropButton.setEnabled(false);
      }

   /**
    * Opens a dialog with empty fields. On OK it appends a row and marks the tab dirty; on cancel
    * nothing changes.
    */
   private void addProperty()
      {
      VariablesPropertyDialog dialog = getVariablesPropertyDialog("Add", "", "");
      if(dialog.open() == Window.OK)
         {
         TableItem item = new TableItem(propsTable, SWT.NULL);
         item.setText(0, dialog.getName());
         item.setText(1, dialog.getValue());
         entriesChanged();
         }
      }

   /**
    * On OK it writes the result into the first row selected at that moment, which the callers only
    * allow when exactly one row is selected.
    */
   private void editProperty(String name, String value)
      {
      VariablesPropertyDialog dialog = getVariablesPropertyDialog("Edit", name, value);
      if(dialog.open() == Window.OK)
         {
         TableItem[] item = propsTable.getSelection();
         item[0].setText(0, dialog.getName());
         item[0].setText(1, dialog.getValue());
         entriesChanged();
         }
      }

   /**
    * Rebuilds the table from the stored list and splits each entry at its first '='. For example,
    * "s.qft=n=1" gives name "s.qft" and value "n=1", and an entry without '=' becomes a name with
    * an empty value.
    */
   protected void updateVariables(ILaunchConfiguration configuration)
      {
      try
         {
         if(propsTable != null)
            {
            propsTable.removeAll();
            List<String> properties = configuration.getAttribute("qfs_startup_nodes", Collections.EMPTY_LIST);
            for(String property: properties)
               {
               int index = property.indexOf('=');
               String name = property;
               String value = "";
               if(index > -1)
                  {
                  name = property.substring(0, index);
                  value = property.substring(index + 1);
                  }
               TableItem item = new TableItem(propsTable, SWT.NULL);
               item.setText(0, name);
               item.setText(1, value);
               }
            }
         }
      catch(CoreException ce)
         {
         Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "de.selsaren.qftest", "update variables", ce));
         ExternalToolsPlugin.getDefault().log(ExternalToolsLaunchConfigurationMessages.ExternalToolsMainTab_Error_reading_configuration_10,
                                              ce);
         }
      }

   /**
    * Marks the tab dirty and asks the launch dialog to refresh, which makes it run isValid again
    * and update its buttons.
    */
   private void entriesChanged()
      {
      setDirty(true);
      updateLaunchConfigurationDialog();
      }

   /**
    * The same dialog labels serve both adding and editing; only the title and the initial values
    * differ.
    */
   private VariablesPropertyDialog getVariablesPropertyDialog(String title, String initName, String initValue)
      {
      return new VariablesPropertyDialog(getShell(), title, initName, initValue,
                                         null, "Test-suite:", "QF-Test ID of node:");
      }

   /**
    * Throws a CoreException when the expression refers to variables that are unknown or malformed.
    */
   private void validateVariables(String expression) throws CoreException
      {
      IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
      manager.validateStringVariables(expression);
      }

   private String resolveValue(String expression) throws CoreException
      {
      // Returns the substituted string, or null when substitution fails but validateVariables
      // accepts the expression. If validation also fails, its CoreException propagates to the
      // caller.
      try
         {
         return getValue(expression);
         }
      catch(CoreException e)
         {
         validateVariables(expression);
         return null;
         }
      }

   /**
    * Replaces every variable reference in the expression and throws a CoreException if any of them
    * cannot be resolved.
    */
   private String getValue(String expression) throws CoreException
      {
      IStringVariableManager manager = VariablesPlugin.getDefault().getStringVariableManager();
      return manager.performStringSubstitution(expression);
      }
   }
