package com.quamelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends PortalTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);

    @Test
    public void showsHomePlistTitleAndOneButtonPerElement() throws Exception {
        HomeActivity home = startHome();
        assertEquals("MPOA", home.getSupportActionBar().getTitle());
        LinearLayout buttons = buttons(home);
        assertEquals(5, buttons.getChildCount());
        assertEquals("Emergency Contact", ((Button) buttons.getChildAt(4)).getText().toString());
    }

    @Test
    public void storesClientSettings() throws Exception {
        startHome();
        waitFor(() -> "2.0".equals(prefs.getString("appVersion", null)));
        assertEquals("Y", prefs.getString("clientUpdatesApp", null));
        assertEquals("#1E6BB8", prefs.getString("iconColor", null));
    }

    @Test
    public void resetsBadgeAndNotifications() throws Exception {
        prefs.edit().putString("regId", "reg-7").commit();
        portal.badges.put("reg-7", 4);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification.Builder(app, BuildConfig.DEFAULT_CHANNEL_ID).build());
        startHome();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        waitFor(() -> portal.badges.get("reg-7") == 0);
    }

    @Test
    public void paintsBaseColourThenPortalBackground() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        LinearLayout layout = buttons(controller.get());
        waitFor(() -> layout.getChildCount() > 0);
        assertEquals(app.getColor(R.color.base_background_color), ((ColorDrawable) layout.getBackground()).getColor());
        waitFor(() -> layout.getBackground() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) layout.getBackground()).getBitmap().getWidth());
    }

    static HomeActivity startHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> buttons(home).getChildCount() > 0);
        return home;
    }
}
