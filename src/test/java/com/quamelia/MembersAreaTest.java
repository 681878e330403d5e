/*
 * Robolectric tests of members-only pages opened from the home screen. Each test taps an element
 * on a freshly started home screen and builds WebViewActivity from the captured intent. It then
 * fills in the login dialog or checks the web view's last requested URL, the portal's request log,
 * toasts and stored preferences. The portal accepts or rejects each credential pair, which lets
 * one test expect rejection and another acceptance.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import com.quamelia.storage.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Members-only pages: saved credentials, the login dialog's answers, the emergency contact scrape. */
public class MembersAreaTest extends PortalTest {

    /**
     * The protected page; the login variants append the action, the username, the hashed password
     * and a device id to it.
     */
    private static final String MEMBERS = "http://apps.client-portal.example/index.cfm?zone=members";

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void savedCredentialsLoadPageWithLoginAndRegisterDevice() throws Exception {
        new AppPreferences(app).updateUsernamePassword("jdoe", "secret");
        WebViewActivity page = openFromHome("Members");
        // Saved credentials skip the dialog, and the URL carries the username and the hashed
        // password; deviceID is empty here.
        String login = MEMBERS + "&action=applogin&username=jdoe&password=5eb65d433a752f20d1da4eb86c784c8a&deviceID=";
        assertEquals(login, loaded(page));
        // Robolectric's web view fetches nothing, so a request for this URL that reaches the
        // portal must come from the app's own call.
        waitFor(() -> portal.requests.contains("200 " + login));
    }

    @Test
    public void wrongPairAsksAgainThenOpensForgotPasswordPage() throws Exception {
        WebViewActivity page = openFromHome("Members");
        login("jdoe", "wrong");
        waitFor(() -> "Wrong Credentials. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // After the first wrong pair shows a toast and asks again, a second wrong pair sends the
        // page to the forgot-password address.
        login("jdoe", "wrong again");
        waitFor(() -> "http://apps.client-portal.example/forgotpassword.cfm".equals(loaded(page)));
    }

    @Test
    public void unreachablePortalAsksAgain() throws Exception {
        openFromHome("Members");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The portal becomes unreachable only after the dialog shows, so only the credential check
        // fails; the base class restores the ports after the test.
        makePortalUnreachable();
        login("jdoe", "secret");
        waitFor(() -> "Could not authenticate. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // A new dialog with the same title shows that the login is asked again instead of the
        // screen closing.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Members Only Area", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void rightPairSavesCredentialsAndSecurityLevelThenLoadsPage() throws Exception {
        WebViewActivity page = openFromHome("Members");
        login("chair", "chairpass");
        waitFor(() -> (MEMBERS + "&action=applogin&username=chair&password=303a236ea2cc9bc0e2c8adb7c45ee90d&deviceID=").equals(loaded(page)));
        SharedPreferences prefs = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        assertEquals("chairpass", new AppPreferences(app).getPassword());
        // After a successful login, the security level fetched from the portal is stored as well.
        assertEquals("admin", prefs.getString("securityLevel", null));
    }

    @Test
    public void securityLevelIsNotAskedOverHttpWhenHttpsFails() throws Exception {
        WebViewActivity page = openFromHome("Members");
        System.setProperty("https.proxyPort", "1"); // the portal's https is unreachable, its http answers
        login("chair", "chairpass");
        waitFor(() -> (MEMBERS + "&action=applogin&username=chair&password=303a236ea2cc9bc0e2c8adb7c45ee90d&deviceID=").equals(loaded(page)));
        // The login still succeeds over http, but the security-level lookup is not retried over
        // plain http and nothing is stored.
        assertTrue(portal.requests.stream().noneMatch(request -> request.contains("/app/user.cfm")));
        assertNull(app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getString("securityLevel", null));
    }

    @Test
    public void cancelClosesScreen() throws Exception {
        WebViewActivity page = openFromHome("Members");
        // The dialog's negative button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(page::isFinishing);
    }

    @Test
    public void emergencyScrapeSavesNumberAndReturnsOk() throws Exception {
        // Saved credentials let the scrape page load without the dialog.
        new AppPreferences(app).updateUsernamePassword("jdoe", "secret");
        WebViewActivity page = openFromHome("Emergency Contact");
        // The page finishes by itself after the scrape, with RESULT_OK and the scraped number
        // saved.
        waitFor(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("5550100", new AppPreferences(app).getEmergencyContactNumber());
    }

    /** Taps the home screen's element and opens WebViewActivity with what BasicActivity started. */
    private static WebViewActivity openFromHome(String title) throws Exception {
        HomeActivity home = HomeActivityTest.startHome();
        click(home, title);
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static void login(String username, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is checked first, so the helper fails plainly if the latest dialog is not the
        // login dialog.
        assertEquals("Members Only Area", shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(username);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String loaded(Activity page) {
        // Reads what the shadow web view was last asked to load, since no page is fetched in
        // tests.
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
