/*
 * Inflates layout activity_webview once and keeps typed references to its frame root, its progress
 * bar and its web view. A caller sets getRoot() as content and then uses the fields without
 * looking the views up again.
 */
package com.quamelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quamelia.R;

/** View binding for layout activity_webview, written by hand in the form that Android's build generates. */
public final class ActivityWebviewBinding {

    private final FrameLayout rootView;
    public final ProgressBar pBar;
    public final WebView webview;

    private ActivityWebviewBinding(FrameLayout rootView, ProgressBar pBar, WebView webview) {
        this.rootView = rootView;
        this.pBar = pBar;
        this.webview = webview;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityWebviewBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must add the root itself; the
        // cast requires the layout's root to be a FrameLayout.
        View root = inflater.inflate(R.layout.activity_webview, null, false);
        return new ActivityWebviewBinding((FrameLayout) root, root.findViewById(R.id.pBar), root.findViewById(R.id.webview));
    }
}
