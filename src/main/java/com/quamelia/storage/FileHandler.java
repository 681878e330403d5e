/*
 * Copies a downloaded response body into a private file named after the resource, replacing any
 * earlier copy; LandingActivity reads the screen from there.
 */
package com.quamelia.storage;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedInput;

/** Keeps downloaded resources in the app's private files, one file named after each resource. */
public class FileHandler {

    private final Context context;

    public FileHandler(Context context) {
        this.context = context;
    }

    public void saveFile(TypedInput input, String resource) {
        try (InputStream in = input.in(); OutputStream out = context.openFileOutput(resource, Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[8192];
            // Copies the stream in 8 KB chunks until read reports the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // Any exception while opening or copying is only logged, so saveFile returns normally
            // either way.
            Log.e("FileHandler", "Could not save " + resource, e);
        }
    }
}
