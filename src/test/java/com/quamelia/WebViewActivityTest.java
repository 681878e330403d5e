/*
 * Tests WebViewActivity by launching it under Robolectric with title and url extras, then using
 * the WebView's shadow to read what was loaded and to call the activity's WebViewClient and
 * WebChromeClient callbacks directly. Each test checks one outcome: the page the view loads, the
 * intent the activity starts next, the dialog it shows or the print job it names. installHandler
 * registers fake apps in the shadow package manager so that links leaving the app have somewhere
 * to resolve. PrintService replaces the platform print manager so the job name can be read back.
 */
package com.quamelia;

import static com.quamelia.MembersAreaTest.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WebViewActivityTest extends PortalTest {

    /**
     * The trailing slash lets tests append paths such as docs/contract.pdf directly.
     */
    private static final String PORTAL = "http://apps.client-portal.example/";

    /**
     * Every test passes protected as false; setup drives the activity through create, start and
     * resume so its views and WebView exist when this returns.
     */
    static WebViewActivity open(String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", title).putExtra("url", url).putExtra("protected", false);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsTitleAndLoadsUrl() {
        WebViewActivity activity = open("News", "http://apps.client-portal.example/news");
        assertEquals("News", activity.getSupportActionBar().getTitle());
        WebView webView = activity.findViewById(R.id.webview);
        // The shadow records the last url handed to loadUrl, so this checks the url from the
        // intent reached the view.
        assertEquals("http://apps.client-portal.example/news", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void documentsOpenThroughViewers() {
        String pdf = PORTAL + "docs/contract.pdf";
        String doc = PORTAL + "docs/minutes.docx";
        assertEquals("https://drive.google.com/viewer?url=" + encoded(pdf), loaded(open("Contract", pdf)));
        assertEquals("https://docs.google.com/viewer?embedded=true&url=" + encoded(doc), loaded(open("Minutes", doc)));
    }

    @Test
    public void facebookProfileFallsBackToBrowser() throws Exception {
        // The https handler must be installed before the activity opens, because the fb scheme has
        // no handler and the expected result is a web profile url carrying the same id, 1234.
        installHandler("com.example.browser", "https");
        assertEquals("https://www.facebook.com/profile.php?id=1234",
                shadowOf(open("Facebook", "fb://profile/1234")).getNextStartedActivity().getDataString());
    }

    @Test
    public void renderProcessGoneRemovesWebViewAndScreenStays() {
        WebViewActivity activity = open("News", PORTAL + "news");
        WebView webView = activity.findViewById(R.id.webview);
        // The detail argument is null; returning true tells the platform the app handled the dead
        // renderer, and the next lines expect the view detached and destroyed while the activity
        // keeps running.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linksRouteByKind() throws Exception {
        WebViewActivity activity = open("News", PORTAL + "news");
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // getNextStartedActivity takes the oldest queued intent off the queue, so each following
        // check sees only the intent from the call just before it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:desk@example.org"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // Only the PDF case is expected to show the print button.
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "docs/contract.pdf"));
        assertEquals("https://drive.google.com/viewer?url=" + encoded(PORTAL + "docs/contract.pdf"), loaded(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.print).getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "docs/dues.xlsx"));
        assertEquals("https://docs.google.com/viewer?embedded=true&url=" + encoded(PORTAL + "docs/dues.xlsx"), loaded(activity));
        // With a browser package installed for https, an outside https link is expected to go out
        // as an intent aimed at that package.
        installHandler("com.android.chrome", "https");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://zoom.example/j/1"));
        assertEquals("com.android.chrome", shadowOf(activity).getNextStartedActivity().getPackage());
        // Even a portal link returns true; the expected result is that the activity loads it into
        // the same view itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "index.cfm?zone=events"));
        assertEquals(PORTAL + "index.cfm?zone=events", loaded(activity));
        installHandler("com.example.maps", "geo");
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0"));
        assertEquals("geo:0,0", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The device's print service: records the job that the app starts. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static so the test can read it without reaching the shadow instance.
         */
        static String jobName;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = printJobName;
            // No real job is made; the call only records the name.
            return null;
        }
    }

    @Test
    @Config(shadows = PrintService.class)
    public void backButtonGoesBackBackKeyClosesAndPrintNamesJob() {
        WebViewActivity activity = open("Contract", PORTAL + "news");
        WebView webView = activity.findViewById(R.id.webview);
        // With history present, the toolbar back button calls goBack once; with none, the system
        // back key finishes the activity instead.
        shadowOf(webView).setCanGoBack(true);
        activity.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The finishing activity's views still respond, so the print click can be checked after
        // the back key.
        activity.findViewById(R.id.print).performClick();
        assertEquals("MPOA Document", PrintService.jobName);
    }

    @Test
    public void fileChooserHandsPickedImageOrNullToPage() {
        WebViewActivity activity = open("Upload", PORTAL + "upload");
        WebView webView = activity.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        // Collects every value the page callback receives, null included, in order.
        ValueCallback<Uri[]> page = received::add;
        assertTrue(chrome.onShowFileChooser(webView, page, null));
        // The chooser wraps the actual image-only pick intent in EXTRA_INTENT; the next line
        // unwraps it to check the type.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // receiveResult matches the chooser intent to its request code and delivers the result to
        // onActivityResult.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals(Uri.parse("content://media/7"), received.get(0)[0]);
        chrome.onShowFileChooser(webView, page, null);
        // A cancelled pick with no data must still call the page callback, with null, so index 1
        // holds null rather than being absent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void sslErrorDialogNamesErrorAndNeverProceeds() {
        WebViewActivity activity = open("News", PORTAL + "news");
        WebView webView = activity.findViewById(R.id.webview);
        List<String> answers = new ArrayList<>();
        // Records which answer the dialog gives, so the test can prove proceed is never called.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The certificate is null; only the error type decides the message checked below.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, PORTAL));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The certificate has expired. The page can't be loaded securely.", shadowOf(dialog).getMessage().toString());
        // Both the positive and the negative buttons are expected to cancel.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, PORTAL));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks post their work to the main looper; idling runs it before the
        // answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel", "cancel"), answers);
    }

    private static String encoded(String url) throws RuntimeException {
        // The Charset overload throws no checked exception, unlike the one taking an encoding
        // name.
        return URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /** An app on the device that opens scheme's links from a browser. */
    private static void installHandler(String packageName, String scheme) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity class name is made up as the package name plus .Main.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // CATEGORY_DEFAULT is needed because implicit startActivity resolution only matches
        // filters carrying it; BROWSABLE marks the handler as one that opens links from a browser.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(activity, filter);
    }
}
