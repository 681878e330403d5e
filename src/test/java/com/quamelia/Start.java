/*
 * Launches the home activity under Robolectric, waits until its button column has children, then
 * prints the title and each button's label; it asserts nothing itself.
 */
package com.quamelia;

import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start (README): HomeActivity launched under Robolectric against the portal stand-in. */
public class Start extends PortalTest {

    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LinearLayout buttons = buttons(home);
        // The count is polled rather than read at once, since the buttons may not exist yet when
        // setup returns.
        waitFor(() -> buttons.getChildCount() > 0);
        System.out.println("Home screen: " + home.getTitle());
        for (int i = 0; i < buttons.getChildCount(); i++) {
            System.out.println("  [" + ((Button) buttons.getChildAt(i)).getText() + "]");
        }
    }
}
