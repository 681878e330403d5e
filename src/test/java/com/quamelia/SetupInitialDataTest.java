/*
 * Drives the start-up download of home.plist through HomeActivity and checks it by the dialogs
 * shown, the buttons built and the portal's request log. Queuing AsyncTasks lets one test hold
 * back the client-parameters answer, so the first download and the later conditional one go to
 * different folders. The unreachable cases use the base class's port switch, which is undone after
 * each test.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The home plist's download (BasicActivity.setupInitialData): first start, 304, portal unreachable. */
public class SetupInitialDataTest extends PortalTest {


    @Test
    public void firstStartSavesPlistAndNextStartKeepsItOn304() throws Exception {
        List<Runnable> clientSettings = new ArrayList<>();
        // AsyncTasks are queued instead of run, which holds back the client-parameters answer so
        // the first download uses the plists folder.
        ShadowPausedAsyncTask.overrideExecutor(clientSettings::add);
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ProgressDialog setup = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Setup", shadowOf(setup).getTitle());
        waitFor(() -> buttons(first).getChildCount() == 5);
        assertFalse(setup.isShowing());
        assertTrue(portal.requests.contains("200 https://apps.client-portal.example/plists/mpoa/home.plist"));

        // Running them stores Y, so the next start uses the client folder, sends the saved etag
        // and gets 304.
        clientSettings.forEach(Runnable::run); // the portal says the client updates the app: Y
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The saved copy shows at once, before any answer arrives.
        assertEquals(5, buttons(next).getChildCount());
        waitFor(() -> portal.requests.contains("304 https://apps.client-portal.example/clients/mpoa/home.plist"));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // A 304 leaves the saved file and the five buttons as they were.
        assertEquals(5, buttons(next).getChildCount());
    }

    @Test
    public void unreachablePortalWithoutDataShowsErrorThatClosesScreen() throws Exception {
        makePortalUnreachable();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With nothing saved, the failure shows an Error dialog, and its positive button finishes
        // home.
        waitFor(() -> "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(home::isFinishing);
    }

    @Test
    public void unreachablePortalWithSavedPlistShowsItWithoutDialog() throws Exception {
        // A first start runs so that home.plist is saved before the portal becomes unreachable.
        HomeActivityTest.startHome();
        makePortalUnreachable();
        int before = ShadowDialog.getShownDialogs().size();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(5, buttons(home).getChildCount());
        Thread.sleep(500); // the failed request's callback
        // Idling delivers the failure callback; an unchanged dialog count shows that a failure
        // behind a saved screen opens no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ShadowDialog.getShownDialogs().size());
    }
}
