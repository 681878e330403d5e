/*
 * Base screen for the app's activities: on creation it starts two background requests, one storing
 * per-client settings in AppPreferences and one resetting the server badge count, and on each
 * resume it clears the launcher badge and notifications. setupInitialData downloads a resource,
 * sending the last stored ETag, then saves the body to a file, hands off to the subclass's
 * setupData and stores the new ETag. Subclasses supply hasData, setupData and
 * getBackgroundFileName. handleEvent routes a tapped ScreenElement to a web view, a landing
 * screen, or a phone-number web view whose OK result opens LocateMeActivity.
 */
package com.quamelia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.quamelia.entity.ScreenElement;
import com.quamelia.net.ApiServiceAdapter;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.storage.FileHandler;

import java.io.File;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public abstract class BasicActivity extends AppCompatActivity {

    private final static String TAG = "BasicActivity";
    /**
     * Request code that onActivityResult matches to recognise the result of the phone-number web
     * view.
     */
    private static final int REQUEST_SCRAP_PHONE_NUMBER = 101;
    /**
     * Holds the dialog currently shown by showProgressBar, so dismissProgressBar can close that
     * same dialog from the network callback.
     */
    private ProgressDialog pBar;

    /**
     * Created per activity instance and started once in onCreate; an AsyncTask object can only be
     * executed once.
     */
    private AsyncTask<Void, Void, String> clientSettingsFetch = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            String url = String.format("https://apps.client-portal.example/getclientparams.php?siteid=%s",BuildConfig.CLIENT);
            // This one client id is sent to the server under a different siteid.
            if("upffa".equalsIgnoreCase(BuildConfig.CLIENT)){
                url = "https://apps.client-portal.example/getclientparams.php?siteid=upffac";
            }
            String response = NetUtils.executeGetRequest(url);

            if (response != null) {

                // Colon-separated fields: updates flag, icon color, ..., app version
                String[] params = response.split("\\:", -1);

                // split always returns at least one element, so this branch is always taken; the
                // newline is stripped so the later equals("Y") check can match.
                String clientUpdatesApp = params.length > 0 ? params[0].replace("\n", "") : "N";

                String iconColor = params.length > 1 ? params[1] : "";

                // For a bare response such as "N", params has one element, so the version stays
                // empty and the stored version is left unchanged.
                String appVersion = params.length > 3 ? params[3].replace("\n", "") : "";
                AppPreferences appPreferences = new AppPreferences(BasicActivity.this);
                appPreferences.setClientUpdatesApp(clientUpdatesApp);

                // The icon color is stored only when the updates flag is exactly "Y"; otherwise
                // the previous color is kept.
                if (clientUpdatesApp.equals("Y")) {
                    appPreferences.setIconColor(iconColor);

                }
                if(appVersion != null && !appVersion.isEmpty())
                {
                    appPreferences.setAppVersion(appVersion);
                }
            }
            return "";
        }
    };


    private AsyncTask<Void, Void, String> ResetBadgeCountTask = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... voids) {
            String url = "https://apps.client-portal.example/pushmessaging/resetbadgecount.php?regid=" + new AppPreferences(BasicActivity.this).getRegId();
            NetUtils.executeGetRequest(url);
            return "";
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the badge and all notifications on each resume keeps the launcher state in line
        // with the server-side reset sent from onCreate.
        ShortcutBadger.removeCount(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clientSettingsFetch.execute((Void) null);
        ResetBadgeCountTask.execute((Void) null);

        // The home screen is the root, so only other screens show an up arrow;
        // onOptionsItemSelected handles it by finishing.
        if (!(this instanceof HomeActivity)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgressBar() {
        pBar = new ProgressDialog(this);
        pBar.setTitle("Setup");
        pBar.setMessage("Please wait...");
        pBar.setCancelable(false);
        pBar.setCanceledOnTouchOutside(false);
        pBar.show();
    }

    private void dismissProgressBar() {
        if (pBar != null && pBar.isShowing()) {
            pBar.dismiss();
        }
    }

    protected void setupInitialData(final String resource, boolean show) {
        if (show) {
            showProgressBar();
        }


        AppPreferences appPreferences = new AppPreferences(this);

        // The updates flag stored by the settings task picks which adapter instance serves the
        // request.
        ApiServiceAdapter adapter = appPreferences.getClientUpdatesApp().equals("Y") ? ApiServiceAdapter.getInstance(true) : ApiServiceAdapter.getInstance(false);

        // The stored ETag for this resource is sent along, letting the server answer 304 when
        // nothing changed.
        adapter.getHomePlist(resource, appPreferences.getEtag(resource), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {

                new AppPreferences(BasicActivity.this).setupDone();
                dismissProgressBar();
                Log.i(TAG, "Success: " + response.getBody());
                TypedInput input = response.getBody();
                // The body is saved before setupData runs, so a subclass that reads the saved
                // resource there sees the new copy.
                saveResponse(input, resource);
                setupData(resource);

                // The ETag is stored only after a successful download, so the next call to
                // setupInitialData sends it.
                saveEtag(resource, response2.getHeaders());
            }

            @Override
            public void failure(RetrofitError error) {
                dismissProgressBar();
                // Any exception while reading the status, such as an error that carries no
                // response, falls to the catch branch and shows the dialog.
                try {
                    // 304 means the cached copy is still current
                    if (error.getResponse().getStatus() != 304) {
                        showErrorDialog();
                    }
                    Log.i(TAG, "Failure: " + error.getMessage() + " " + error.getResponse().getStatus());
                } catch (Exception e) {
                    showErrorDialog();
                }
            }
        });
    }

    private void showErrorDialog() {
        // If the subclass already shows data, for example from an earlier save, the failure is
        // silent.
        if (hasData()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("Sorry, something went wrong. Please try again later");
        // OK closes the whole activity, and the dialog cannot be cancelled otherwise, so an error
        // with no data always ends the screen.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected boolean isCredentialAvailable() {
        return (new AppPreferences(this).getUsername() != null);
    }

    private void saveResponse(TypedInput input, String resource) {
        new FileHandler(this).saveFile(input, resource);
    }

    protected void handleEvent(ScreenElement e) {

        // The custom property is checked before the type, so a "GPS Coordinates" element goes to
        // the phone-number flow whatever its type; types other than "url" and "landing" are
        // ignored.
        if (e.getCustomProperty() != null && e.getCustomProperty().equalsIgnoreCase("GPS Coordinates")) {

            openEmergencyContactScreen(e);

        } else if (e.getType().equalsIgnoreCase("url")) {
            launchWebViewWithUrl(e.getTypeExtra(), e.getTitle(), e.isProtected());
        } else if (e.getType().equalsIgnoreCase("landing")) {
            launchLandingActivity(e.getTypeExtra(), e.getTitle());
        }
    }

    protected void launchWebViewWithUrl(final String url, final String title, boolean protect) {
        Intent i = new Intent(BasicActivity.this, WebViewActivity.class);
        i.putExtra("title", title);
        i.putExtra("url", url);
        i.putExtra("protected", protect);

        // For this one title the prepared intent is not used: a view intent goes to an installed
        // app when its package is found, else to a web sign-up page.
        if (title.equals("Uber Promo Code")) {
            PackageManager pm = getPackageManager();
            try {
                pm.getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
                String uri = "uber://?action=applyPromo&client_id=YOUR_CLIENT_ID&promo=YOUR_PROMO_CODE";
                Intent bookNow = new Intent(Intent.ACTION_VIEW);
                bookNow.setData(Uri.parse(uri));
                startActivity(bookNow);
            } catch (PackageManager.NameNotFoundException e) {
                Intent bookNow = new Intent(Intent.ACTION_VIEW);
                bookNow.setData(Uri.parse("https://m.uber.com/sign-up?client_id=YOUR_CLIENT_ID"));
                startActivity(bookNow);
            }
        } else {
            startActivity(i);
        }
    }


    protected void launchWebViewWithUrlToScrapPhoneNumber(final String url, final String title, boolean protect) {
        Intent i = new Intent(BasicActivity.this, WebViewActivity.class);
        i.putExtra("title", title);
        i.putExtra("url", url);
        i.putExtra("protected", protect);
        // The "scrap" extra asks WebViewActivity for a telephone number; the result comes back to
        // onActivityResult under REQUEST_SCRAP_PHONE_NUMBER.
        i.putExtra("scrap", "telephone");
        startActivityForResult(i, REQUEST_SCRAP_PHONE_NUMBER);
    }

    protected void launchLandingActivity(final String url, final String title) {
        Intent i = new Intent(BasicActivity.this, LandingActivity.class);
        i.putExtra("title", title);
        i.putExtra("landing", url);
        startActivity(i);
    }

    protected abstract boolean hasData();

    protected abstract void setupData(final String resource);

    protected void setupBackground(final LinearLayout mainLayout) {
        // Without a background file name the layout keeps its current background and nothing is
        // loaded.
        if (getBackgroundFileName() == null) {
            return;
        }
        if (mainLayout != null) {
            mainLayout.setBackgroundColor(getResources().getColor(R.color.base_background_color));
        }
        // The target is kept as the layout's tag so Picasso's weak reference stays alive
        mainLayout.setTag(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                BitmapDrawable background = new BitmapDrawable(bitmap);
                mainLayout.setBackground(background);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.base_background_color));
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.base_background_color));

            }
        });

        Picasso picasso = Picasso.with(this);
        picasso.setIndicatorsEnabled(false);
        // With CLIENT "mpoa" and file "bg.png", the path is the base URL followed by "clients",
        // "mpoa" and "bg.png", joined by the platform separator.
        picasso.load(NetUtils.getBaseURL() + "clients" + File.separator + BuildConfig.CLIENT + File.separator + getBackgroundFileName()).into((Target) mainLayout.getTag());
    }

    protected abstract String getBackgroundFileName();

    /**
     * Header names are compared case-insensitively and the loop stops at the first match; with no
     * ETag header the stored value stays as it was.
     */
    private void saveEtag(String resource, List<Header> headerList) {
        for (Header header : headerList) {
            if (header.getName() != null && header.getName().equalsIgnoreCase("Etag")) {
                String value = header.getValue();
                AppPreferences appPreferences = new AppPreferences(this);
                appPreferences.setEtag(resource, value);

                break;

            }
        }
    }

    private void openEmergencyContactScreen(ScreenElement e) {

        launchWebViewWithUrlToScrapPhoneNumber(e.getTypeExtra(), e.getTitle(), e.isProtected());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the phone-number web view opens LocateMeActivity; the returned
        // data is not read here.
        if (requestCode == REQUEST_SCRAP_PHONE_NUMBER && resultCode == RESULT_OK) {
            Intent intent = new Intent(BasicActivity.this, LocateMeActivity.class);
            startActivity(intent);
        }
    }

}
