/*
 * Lets JUnit run test classes inside the Eclipse runtime by delegating to a standard JUnit 4
 * runner built on the runtime's copy of the class.
 */
package com.m7.wide.test;

import com.m7.wide.example.EclipseRuntime;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class inside the Eclipse runtime: the class is loaded again through the plug-in's
 * bundle, whose fragment holds the tests, and run there.
 */
public class EquinoxRunner extends Runner {

    private final Runner mRunner;

    public EquinoxRunner(Class<?> testClass) throws Exception {
        // Only the name of the class JUnit handed over is used; the class is loaded again through
        // the started runtime, so the tests and their imports resolve inside the bundle.
        mRunner = new BlockJUnit4ClassRunner(EclipseRuntime.start().loadClass(testClass.getName()));
    }

    @Override
    public Description getDescription() {
        // Description and running both delegate to the inner runner, so the tests JUnit reports
        // are those of the reloaded class.
        return mRunner.getDescription();
    }

    @Override
    public void run(RunNotifier notifier) {
        mRunner.run(notifier);
    }
}
