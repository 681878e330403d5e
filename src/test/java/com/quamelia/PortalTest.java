package com.quamelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import portal.PortalStandIn;

/** Base of the tests: the app's http and https traffic goes to the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    /**
     * Started once and kept, so later test classes reuse it.
     */
    protected static PortalStandIn portal;
    private static String portalPort;
    private static String portalHttpsPort;

    @BeforeClass
    public static void startPortal() throws Exception {
        if (portal == null) {
            portal = PortalStandIn.start();
            // Saved after start, so reachPortal can restore them whenever a test changes them.
            portalPort = System.getProperty("http.proxyPort");
            portalHttpsPort = System.getProperty("https.proxyPort");
        }
    }

    /** Points the app's http and https traffic at a port where nothing listens, until the test ends. */
    protected static void makePortalUnreachable() {
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
    }

    @After
    public void reachPortal() {
        // Runs after every test, undoing makePortalUnreachable or a test's own proxy change.
        System.setProperty("http.proxyPort", portalPort);
        System.setProperty("https.proxyPort", portalHttpsPort);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds. Sleeping lets other threads run, and
        // idling moves the main looper's clock.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // Checked once more, so a condition met in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The button column of a LandingActivity or HomeActivity. */
    protected static LinearLayout buttons(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects content, then the scroll view, then the button column, as LandingActivity builds
        // it.
        return (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Taps the button titled title on a LandingActivity or HomeActivity. */
    protected static void click(Activity activity, String title) {
        LinearLayout buttons = buttons(activity);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(title)) {
                button.performClick();
                return;
            }
        }
        // A missing title fails the test and names the title.
        throw new AssertionError("no button " + title);
    }
}
