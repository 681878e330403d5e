/*
 * Shows the emergency contact number saved in preferences together with the device's last known
 * position, and a tap opens a text message to that number with the coordinates. If fine location
 * is already granted, the position is looked up in onCreate. Otherwise the permission is requested
 * and the lookup runs from onRequestPermissionsResult once it is granted. The location is kept in
 * a field that the send button reads, so a tap made before a location is found only shows a toast.
 */
package com.quamelia;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quamelia.storage.AppPreferences;

/** Shows the device's last known location and sends it by text message to the saved emergency contact. */
public class LocateMeActivity extends BasicActivity {

    /**
     * Request code that ties the permission answer back to the request made in onCreate.
     */
    private static final int REQUEST_LOCATION = 1;

    private TextView text;
    private String number;
    /**
     * Stays null before permission is granted or when no enabled provider has a cached fix;
     * sendLocation checks it.
     */
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        number = new AppPreferences(this).getEmergencyContactNumber();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        text = new TextView(this);
        Button send = new Button(this);
        send.setText("Send my location");
        send.setOnClickListener(v -> sendLocation());
        layout.addView(text);
        layout.addView(send);
        setContentView(layout);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showLocation();
        } else {
            // Without permission only the number is shown until the answer arrives.
            text.setText("Emergency contact: " + number);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted, so the length is checked before
        // the first entry is read; a denial leaves the number-only text.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showLocation();
        }
    }

    @SuppressWarnings("MissingPermission")
    private void showLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Takes the first enabled provider, in the manager's order, that has any cached fix; no
        // new fix is requested, so a device with nothing cached shows "not known yet".
        for (String provider : locationManager.getProviders(true)) {
            location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                break;
            }
        }
        text.setText("Emergency contact: " + number + "\n"
                + (location == null ? "Your location is not known yet" : "Your location: " + coordinates()));
    }

    private String coordinates() {
        // Latitude then longitude, joined by a comma with no space: 40.5 and -74.25 give
        // 40.5,-74.25.
        return location.getLatitude() + "," + location.getLongitude();
    }

    private void sendLocation() {
        if (location == null) {
            Toast.makeText(this, "Your location is not known yet", Toast.LENGTH_LONG).show();
            return;
        }
        // SENDTO with an smsto: URI opens a messaging app with the recipient filled in, and
        // sms_body prefills the text; the user still sends it there.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", "My location: " + coordinates());
        startActivity(intent);
    }

    @Override
    protected boolean hasData() {
        // No plist backs this screen, so data is always reported as present and setupData has
        // nothing to build.
        return true;
    }

    @Override
    protected void setupData(String resource) {
    }

    @Override
    protected String getBackgroundFileName() {
        // This screen has no background file.
        return null;
    }
}
