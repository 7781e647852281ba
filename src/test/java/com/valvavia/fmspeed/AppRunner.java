/*
 * Gives every test method a newly built Robolectric sandbox, so singletons left by an earlier test
 * are gone, while classes in the backend package stay with the outer class loader and outlive each
 * sandbox. The superclass caches sandboxes by key, and emptying that cache just before it looks
 * one up means the lookup always builds a new sandbox.
 */
package com.valvavia.fmspeed;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Runs each test in a fresh sandbox, as a freshly started process: the app keeps its state in
 * singletons, which Robolectric does not reset between tests. The backend server stays outside.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend")
                .build();
    }

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        SandboxManager manager = ReflectionHelpers.getField(this, "sandboxManager");
        Map<?, ?> sandboxes = ReflectionHelpers.getField(manager, "sandboxesByKey");
        // Cleared under the manager's monitor, so the clear cannot interleave with other code
        // synchronized on the same manager.
        synchronized (manager) {
            sandboxes.clear();
        }
        return super.getSandbox(method);
    }
}
