/*
 * Loads ExampleDriver through the plug-in bundle, so it runs with that bundle's class loader, and
 * calls its static run by reflection. The exit status is 0 only when run returns normally.
 */
package com.m7.wide.example;

/**
 * The example: starts the Eclipse runtime with the plug-in, then lets {@link ExampleDriver} do
 * inside it what the IDE does with a web-app folder.
 *
 * <pre>mvn -q test-compile exec:exec -Dwebapp=&lt;folder holding WEB-INF/web.xml&gt;</pre>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        int status = 1;
        try {
            Class<?> driver = EclipseRuntime.start().loadClass(ExampleDriver.class.getName());
            driver.getMethod("run", String[].class).invoke(null, (Object) args);
            status = 0;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        finally {
            // The framework is shut down even after a failure, before System.exit ends the JVM.
            EclipseRuntime.stop();
            System.exit(status);
        }
    }
}
