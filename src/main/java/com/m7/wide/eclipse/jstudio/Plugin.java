/*
 * Activator of the plug-in: start records the running instance for getDefault and sets up the
 * WideEnv environment with the Eclipse project manager.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.WideEnv;
import com.m7.wide.eclipse.EclipseHostProjectMgr;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. Starting the plug-in makes the framework environment.
 */
public class Plugin extends AbstractUIPlugin {

    private static Plugin sDefault;

    /**
     * @return the started plug-in
     */
    public static Plugin getDefault() {
        return sDefault;
    }

    /**
     * Starts the plug-in and makes the framework environment with the Eclipse project manager.
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // getDefault returns null before start and after stop.
        sDefault = this;
        // The WideEnv instance is not kept here; its constructor is what sets up the environment.
        new WideEnv(new EclipseHostProjectMgr());
    }

    /**
     * Stops the plug-in.
     */
    public void stop(BundleContext context) throws Exception {
        sDefault = null;
        super.stop(context);
    }
}
