/*
 * Runs the workbench with a test harness that performs "show" or "check" through the
 * TestableObject. check records what the plug-in's Main tab reports at each step in the sorted map
 * seen, which start returns once the workbench ends. For any command other than "show",
 * testingFinished closes the workbench after the run, so createAndRunWorkbench returns and the
 * display is disposed. A failing step is caught and stored under "failure", so the caller still
 * gets the map.
 */
package de.selsaren.qftest.host;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.testing.TestableObject;
import org.eclipse.ui.externaltools.internal.launchConfigurations.ExternalToolsMainTab;

/**
 * The application that {@link Launch} starts: it starts the workbench, then with "show LOCATION"
 * opens the Run Configurations dialog on a configuration "demo" of the plug-in's type, and with
 * "check GOOD OLD" does with the plug-in's Main tab what that dialog does and returns what it saw.
 */
public class Driver implements IApplication
   {
   private static final String TYPE = "de.selsaren.qftest.launchConfigurationType_ID";
   private static final String LOCATION = "org.eclipse.ui.externaltools.ATTR_LOCATION";

   @Override
   public Object start(IApplicationContext context) throws Exception
      {
      // args[0] is the command; for "check", args[1] is a good location and args[2] an old one.
      // Missing arguments throw inside the harness and end up under "failure".
      String[] args = (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
      // A TreeMap keeps the keys sorted, so the returned map always lists them in the same order.
      Map<String, String> seen = new TreeMap<String, String>();
      Display display = PlatformUI.createDisplay();
      try
         {
         // The workbench runs the harness once it is up, as it does for Eclipse's UI tests.
         TestableObject testable = PlatformUI.getTestableObject();
         testable.setTestHarness(() -> {
            testable.runTest(() -> {
               try
                  {
                  if("show".equals(args[0]))
                     {
                     show(args[1]);
                     }
                  else
                     {
                     check(seen, args[1], args[2]);
                     }
                  }
               catch(Exception e)
                  {
                  e.printStackTrace();
                  seen.put("failure", e.toString());
                  }
            });
            // After "show" the workbench stays open until its window is closed.
            if(!"show".equals(args[0]))
               {
               testable.testingFinished();
               }
         });
         PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor()
            {
            @Override
            public String getInitialWindowPerspectiveId()
               {
               return "org.eclipse.debug.ui.DebugPerspective";
               }
            });
         }
      finally
         {
         display.dispose();
         }
      return seen;
      }

   @Override
   public void stop()
      {
      }

   private static void show(String location) throws Exception
      {
      // A null container keeps the configuration in the workspace metadata; it is saved below so
      // the dialog can select it.
      ILaunchConfigurationWorkingCopy config = type().newInstance(null, "demo");
      config.setAttribute(LOCATION, location);
      Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
      DebugUITools.openLaunchConfigurationDialogOnGroup(shell, new StructuredSelection(config.doSave()),
                                                        "org.eclipse.debug.ui.launchGroup.run");
      }

   private static void check(Map<String, String> seen, String good, String old) throws Exception
      {
      // the tab as the dialog gets it: the tab group that plugin.xml registers for the type
      ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(type(), ILaunchManager.RUN_MODE);
      group.createTabs(null, ILaunchManager.RUN_MODE);
      ILaunchConfigurationTab tab = group.getTabs()[0];
      seen.put("tab", tab.getClass().getName() + " " + tab.getName());
      tab.createControl(new Shell(Display.getCurrent()));
      // locationField is private in ExternalToolsMainTab; reading it needs setAccessible and
      // requires the Main tab to extend that class, otherwise get throws and the failure is
      // recorded.
      Field field = ExternalToolsMainTab.class.getDeclaredField("locationField");
      field.setAccessible(true);
      Text location = (Text)field.get(tab);

      ILaunchConfigurationWorkingCopy config = type().newInstance(null, "check");
      // Same order as the dialog: defaults, then initializeFrom, then edits applied with
      // performApply.
      tab.setDefaults(config);
      tab.initializeFrom(config);
      seen.put("new", state(tab, config));
      location.setText(good);
      tab.performApply(config);
      seen.put("applied", state(tab, config));
      seen.put("attributes", config.getAttributes().toString());
      // Saving and reloading checks that the applied attributes survive a round trip.
      ILaunchConfiguration saved = config.doSave();
      tab.initializeFrom(saved);
      seen.put("reloaded", state(tab, saved));
      ILaunch launch = saved.launch(ILaunchManager.RUN_MODE, null);
      IProcess process = launch.getProcesses()[0];
      // Polls up to 100 times at 100 ms; getExitValue throws if the process is still running,
      // which is then recorded as a failure.
      for(int i = 0; i < 100 && !process.isTerminated(); i++)
         {
         Thread.sleep(100);
         }
      seen.put("launched", process.getExitValue() + " " + process.getAttribute(IProcess.ATTR_CMDLINE));

      config = saved.getWorkingCopy();
      // Each case applies one location (empty, a file that does not exist, the old form) to the
      // same working copy and records the tab's verdict.
      for(String[] check: new String[][] { { "empty", "" }, { "missing", good + ".missing" }, { "old", old } })
         {
         location.setText(check[1]);
         tab.performApply(config);
         seen.put(check[0], state(tab, config));
         }
      // Entries with no '=', one '=' and two '=' show how initializeFrom and performApply rewrite
      // the startup nodes.
      config.setAttribute("qfs_startup_nodes", List.of("x=y", "suite.qft=a=b", "plain"));
      tab.initializeFrom(config);
      tab.performApply(config);
      seen.put("nodes", config.getAttribute("qfs_startup_nodes", List.of()).toString());
      }

   private static ILaunchConfigurationType type()
      {
      return DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE);
      }

   private static String state(ILaunchConfigurationTab tab, ILaunchConfiguration config)
      {
      // Example: valid=true error=null message=null.
      return "valid=" + tab.isValid(config) + " error=" + tab.getErrorMessage() + " message=" + tab.getMessage();
      }
   }
