package eu.dorvato.app;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.pointHost;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import eu.dorvato.app.ui.splash.SplashActivity;
import eu.dorvato.stubs.LicenceStub;
import eu.dorvato.stubs.ProviderStub;
import eu.dorvato.stubs.ServicesStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start as a user sees it: `mvn -B test -Dtest=StartApp` (not part of the normal test run).
 * Starts the stand-ins, points every fixed host at them, launches SplashActivity as the launcher
 * does and follows it to the screen it routes to; prints that activity and its texts and writes
 * target/start-screen.png. With -Dstart.playlist=true the provider stand-in's demo account is
 * stored and synced first, as the manual login does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ProviderStub provider = ProviderStub.start(0);
        LicenceStub licence = LicenceStub.start(0);
        ServicesStub services = ServicesStub.start(0);
        try {
            pointHost("device-portal.example", licence.baseUrl());
            pointHost("iptv-epg.org", provider.baseUrl());
            for (String host : AppTestSupport.SERVICE_HOSTS) pointHost(host, services.baseUrl());
            System.out.println("Stand-ins: provider " + provider.baseUrl() + ", licence " + licence.baseUrl()
                    + ", services " + services.baseUrl());
            if (Boolean.getBoolean("start.playlist")) {
                System.out.println("Demo account synced (live/vod/series): " + AppTestSupport.syncDemoAccount(provider.baseUrl()));
            }

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            // Follow each activity the current one starts, until one stays on screen.
            for (int hop = 0; hop < 5; hop++) {
                Activity from = screen;
                Intent[] next = new Intent[1];
                waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, hop == 0 ? 15000 : 3000);
                if (next[0] == null) break;
                screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                        .asSubclass(Activity.class), next[0]).setup().get();
            }
            waitFor(() -> false, 2000);

            System.out.println("Reached: " + screen.getClass().getName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean dialogShown = dialog != null && dialog.isShowing();
            if (dialogShown) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            if (dialogShown) {
                View d = dialog.getWindow().getDecorView();
                canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            provider.stop();
            licence.stop();
            services.stop();
        }
    }

    /** Prints the text of every visible TextView under the view, in tree order. */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
