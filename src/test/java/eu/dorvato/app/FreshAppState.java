package eu.dorvato.app;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Runs before each test's app is created (registered in META-INF/services): the app's start-up
 * finds none of the singletons, nor the WorkManager, of the previous test's app.
 */
public class FreshAppState implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AppTestSupport.dropSingletons();
    }
}
