/*
 * Robolectric tests of the home screen against the portal that the base class starts. They cover
 * the plist's title and buttons, the client settings and badge reset done at start, the background
 * colour followed by the image, what each kind of element launches, and the emergency contact flow
 * that ends in a prefilled text message. Each test builds the activity, then pumps the main looper
 * with waitFor while network callbacks arrive. Started screens are mostly checked through their
 * captured intents, and a landing or the locate screen is built from its intent only where its own
 * behaviour is under test.
 */
package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeActivityTest extends PortalTest {

    /**
     * The same file that AppPreferences writes, read directly to check raw stored values.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);

    @Test
    public void showsHomePlistTitleAndOneButtonPerElement() throws Exception {
        HomeActivity home = startHome();
        // HomeActivity passes no title extra, so the title comes from the plist.
        assertEquals("MPOA", home.getSupportActionBar().getTitle());
        LinearLayout buttons = buttons(home);
        // The served home plist has five elements, and the emergency contact button comes last.
        assertEquals(5, buttons.getChildCount());
        assertEquals("Emergency Contact", ((Button) buttons.getChildAt(4)).getText().toString());
    }

    @Test
    public void storesClientSettings() throws Exception {
        startHome();
        // The version appears once the client-parameters answer has been stored; the other
        // settings are checked after that.
        waitFor(() -> "2.0".equals(prefs.getString("appVersion", null)));
        assertTrue(portal.requests.contains("200 https://apps.client-portal.example/getclientparams.php?siteid=mpoa"));
        assertEquals("Y", prefs.getString("clientUpdatesApp", null));
        assertEquals("#1E6BB8", prefs.getString("iconColor", null));
    }

    @Test
    public void resetsBadgeAndNotifications() throws Exception {
        // commit writes synchronously, so the id is in place before the activity starts.
        prefs.edit().putString("regId", "reg-7").commit();
        portal.badges.put("reg-7", 4);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification.Builder(app, BuildConfig.DEFAULT_CHANNEL_ID).build());
        startHome();
        // Notifications are cleared during start itself, while the badge reset goes over the
        // network and needs waitFor.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        waitFor(() -> portal.requests.contains("200 https://apps.client-portal.example/pushmessaging/resetbadgecount.php?regid=reg-7"));
        assertEquals(0, (int) portal.badges.get("reg-7"));
    }

    @Test
    public void paintsBaseColourThenPortalBackground() throws Exception {
        // Dropping the cached image makes the base colour show first and the downloaded bitmap
        // second.
        Picasso.with(app).invalidate(NetUtils.getBaseURL() + "clients/mpoa/background.png"); // not from an earlier test
        LinearLayout layout = buttons(Robolectric.buildActivity(HomeActivity.class).setup().get());
        waitFor(() -> layout.getChildCount() > 0);
        // Before the download finishes, the layout shows the base colour from resources.
        assertEquals(app.getColor(R.color.base_background_color), ((ColorDrawable) layout.getBackground()).getColor());
        waitFor(() -> layout.getBackground() instanceof BitmapDrawable);
        // The served background image is 48 pixels wide, which tells it apart from any other
        // bitmap.
        assertEquals(48, ((BitmapDrawable) layout.getBackground()).getBitmap().getWidth());
    }

    @Test
    public void elementTapsOpenPagesLandingsAndUber() throws Exception {
        HomeActivity home = startHome();
        click(home, "Members");
        // Only the intent is captured here; the page itself is not started.
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Members", page.getStringExtra("title"));
        assertEquals("http://apps.client-portal.example/index.cfm?zone=members", page.getStringExtra("url"));
        // The element's protected flag travels as an extra.
        assertTrue(page.getBooleanExtra("protected", false));

        click(home, "Benefits");
        // The landing is built from the captured intent, so its own plist loads through the same
        // path as the home screen's.
        LandingActivity benefits = Robolectric.buildActivity(LandingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> buttons(benefits).getChildCount() == 2);
        assertEquals("Benefits", benefits.getSupportActionBar().getTitle());
        click(benefits, "Uber Promo Code");
        // With the target package absent, the tap opens a web sign-up page.
        assertEquals("https://m.uber.com/sign-up?client_id=YOUR_CLIENT_ID", shadowOf(benefits).getNextStartedActivity().getDataString());
        PackageInfo uber = new PackageInfo();
        uber.packageName = "com.ubercab";
        // Registering the package with the shadow package manager makes the same tap switch to the
        // app's own URI scheme.
        shadowOf(app.getPackageManager()).installPackage(uber);
        click(benefits, "Uber Promo Code");
        assertTrue(shadowOf(benefits).getNextStartedActivity().getDataString().startsWith("uber://?action=applyPromo"));
        // The home menu item closes the landing.
        shadowOf(benefits).clickMenuItem(android.R.id.home);
        assertTrue(benefits.isFinishing());
    }

    @Test
    public void emergencyContactScrapeThenLocateMeTextsLocation() throws Exception {
        HomeActivity home = startHome();
        click(home, "Emergency Contact");
        Intent scrape = shadowOf(home).getNextStartedActivityForResult().intent;
        // The emergency element starts a page for a result and asks it to scrape the telephone
        // entry.
        assertEquals("telephone", scrape.getStringExtra("scrap"));
        // Answering RESULT_OK to that request makes home start LocateMeActivity next.
        shadowOf(home).receiveResult(scrape, Activity.RESULT_OK, null);
        Intent locate = shadowOf(home).getNextStartedActivity();
        assertEquals(LocateMeActivity.class.getName(), locate.getComponent().getClassName());

        new AppPreferences(app).setEmergencyContactNumber("5550100");
        // Granting the permission before the screen is built makes onCreate look the location up
        // at once, and the shadowed GPS fix gives the coordinates expected in the text and the
        // message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.5);
        here.setLongitude(-74.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        LocateMeActivity screen = Robolectric.buildActivity(LocateMeActivity.class, locate).setup().get();
        // The content view's first child is the vertical layout, holding the text and then the
        // send button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String shown = ((TextView) layout.getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("5550100") && shown.contains("40.5,-74.25"));
        layout.getChildAt(1).performClick();
        Intent sms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550100", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("40.5,-74.25"));
    }

    @Test
    public void locateMeAsksForLocationPermission() {
        // No permission is granted in this test, so onCreate requests it.
        LocateMeActivity screen = Robolectric.buildActivity(LocateMeActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    static HomeActivity startHome() throws Exception {
        // setup drives the activity to resumed, and the wait covers the buttons that appear once
        // the plist is available.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> buttons(home).getChildCount() > 0);
        return home;
    }
}
