package de.selsaren.qftest;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in de.selsaren.qftest: gives the plug-in's code its log.
 */
public class Activator extends AbstractUIPlugin
   {
   private static Activator plugin;

   @Override
   public void start(BundleContext context) throws Exception
      {
      super.start(context);
      plugin = this;
      }

   @Override
   public void stop(BundleContext context) throws Exception
      {
      plugin = null;
      super.stop(context);
      }

   /**
    * Returns the running plug-in, or null while it is not started.
    */
   public static Activator getDefault()
      {
      return plugin;
      }
   }
