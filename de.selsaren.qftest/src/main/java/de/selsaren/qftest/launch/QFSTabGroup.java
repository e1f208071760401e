/*
 * Sets the two tabs of the plug-in's launch configurations.
 */
package de.selsaren.qftest.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The tabs of the launch configuration type de.selsaren.qftest.launchConfigurationType_ID.
 */
public class QFSTabGroup extends AbstractLaunchConfigurationTabGroup
   {
   @Override
   public void createTabs(ILaunchConfigurationDialog dialog, String mode)
      {
      // Order matters: Driver.check takes index 0 as the plug-in's main tab, with Eclipse's common
      // tab after it.
      setTabs(new ILaunchConfigurationTab[] { new QFSMainTab(), new CommonTab() });
      }
   }
