package eu.dorvato.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.ui.activation.ActivationActivity;
import eu.dorvato.app.ui.splash.SplashActivity;
import eu.dorvato.stubs.LicenceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private LicenceStub licence;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        licence = LicenceStub.start(0);
        AppTestSupport.pointHost("device-portal.example", licence.baseUrl());
    }

    @After
    public void tearDown() {
        licence.stop();
    }

    @Test
    public void newDeviceRoutesToActivation() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(c.get()).getNextStartedActivity()) != null, 15000);
        assertNotNull(next[0]);
        assertEquals(ActivationActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
