/*
 * Builds a scrollable column with one button per element of a plist screen saved in the app's
 * files, and rebuilds it whenever setupData runs again with newer data. onCreate lays out the
 * views, shows a saved copy at once if one exists, then starts the refresh with a flag telling
 * whether anything was saved. Each button hands its element to handleEvent. A title passed in the
 * intent wins over the plist's own title.
 */
package com.quamelia;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.quamelia.entity.Screen;
import com.quamelia.entity.ScreenElement;

import java.io.File;

/** A screen of buttons read from a plist; its resource comes in the "landing" extra, its title in "title". */
public class LandingActivity extends BasicActivity {

    private static final String TAG = "LandingActivity";

    /**
     * Filled in place by setupData, so it must be created in onCreate before setupData is first
     * called.
     */
    private LinearLayout layout;
    private Screen screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.addView(layout);
        setContentView(scrollView);
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }
        // A saved screen shows at once; the refresh replaces it when the portal has a newer one
        boolean saved = hasData();
        if (saved) {
            setupData(getResource());
        }
        // The flag is true only when no file exists yet, so a first start can be told apart from a
        // refresh behind a saved screen.
        setupInitialData(getResource(), !saved);
    }

    protected String getResource() {
        return getIntent().getStringExtra("landing");
    }

    @Override
    protected boolean hasData() {
        // The file is named after the resource itself, so home.plist lives at files/home.plist.
        return new File(getFilesDir(), getResource()).exists();
    }

    @Override
    protected void setupData(String resource) {
        try {
            screen = new Screen(new File(getFilesDir(), resource));
        } catch (Exception e) {
            Log.e(TAG, "Could not read " + resource, e);
            // On a parse failure the buttons and title stay as they were, so a broken file leaves
            // the earlier screen showing.
            return;
        }
        if (!getIntent().hasExtra("title")) {
            setTitle(screen.getTitle());
        }
        // Cleared first so that a second call, after a newer plist arrives, replaces the buttons
        // instead of adding a second set.
        layout.removeAllViews();
        for (final ScreenElement element : screen.getElements()) {
            Button button = new Button(this);
            button.setText(element.getTitle());
            button.setOnClickListener(v -> handleEvent(element));
            layout.addView(button);
        }
        setupBackground(layout);
    }

    @Override
    protected String getBackgroundFileName() {
        // Null until a plist has been parsed.
        return screen == null ? null : screen.getBackground();
    }
}
