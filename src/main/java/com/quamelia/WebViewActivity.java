/*
 * Shows the page named by the launching intent's "url" extra in a WebView, optionally logging the
 * user in first by appending credentials to the URL. It also routes tapped links to mail, the
 * dialer, document viewers or other apps. onCreate reads the extras, places the back and print
 * buttons for BuildConfig.CLIENT and installs the WebView clients, then takes one of three paths:
 * it loads the URL directly, builds a logged-in URL from stored preferences, or asks for
 * credentials. Typed credentials are checked on a worker thread, which reports through the
 * main-thread handler by message code; the handler then loads the page, prompts again or opens the
 * forgot-password page. The url field is shared state that onCreate rewrites and that
 * tryLoadingUrl, checkForAuthentication, authenticationFailed and openDriveIfExecutive later build
 * on or load.
 */
package com.quamelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.quamelia.databinding.ActivityWebviewBinding;
import com.quamelia.entity.Screen;
import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;
import com.quamelia.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class WebViewActivity extends BasicActivity {

    /**
     * Log tag used only for the document-URL and encoding errors; other log calls pass their own
     * tags.
     */
    private static final String TAG = "WebViewActivity";

    // WebView Vars
    private String url;
    /**
     * Set in onCreate when the intent has a "scrap" key, whatever its value. Both login paths then
     * fetch the page off-screen for a phone number instead of showing it.
     */
    private boolean shouldScrapForPhone;
    /**
     * Returns null, so no background file name is supplied for this screen.
     */
    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    /**
     * Reports that data is present, while setupData ignores the string it receives; title and URL
     * come from the intent extras read in onCreate instead.
     */
    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected void setupData(String data) {

    }

    /**
     * Rejected logins in this activity instance; authenticationFailed re-prompts after the first
     * and switches to the forgot-password page after the second.
     */
    private int nbrAttempts;

    /**
     * Callback for the page's pending file input, set by onShowFileChooser and cleared once
     * handleFileChooserResult has passed it a value.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Registered as a field initialiser, so it exists before the activity starts, as the Activity
     * Result API requires; every result is routed to handleFileChooserResult.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::handleFileChooserResult);

    /**
     * View binding inflated in onCreate; every other member that touches binding assumes onCreate
     * has already run.
     */
    ActivityWebviewBinding binding;

    /**
     * Suppresses the lint warning raised by the setJavaScriptEnabled(true) call below.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityWebviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Get url from intent
        Bundle extras = getIntent().getExtras();
        String title = "";
        // Starts empty so the string checks below never see null; getString with a default also
        // returns "" when the key is missing.
        url = "";
        if (extras != null) {
            title = extras.getString("title", "");
            url = extras.getString("url", "");
        }

        // Both buttons start hidden further down and are shown only when a document link is
        // intercepted.
        Button btnBack = findViewById(R.id.back);
        Button btnPrint = findViewById(R.id.print);

        // Position the back and print buttons relative to the screen width
        Display display = getWindowManager().getDefaultDisplay();
        // Display size is in pixels, so both buttons sit 190 pixels in from the right edge (x=890
        // on a 1080-wide screen), and print goes 200 pixels below back's current Y.
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        float y = btnBack.getY();
        btnBack.setX(width - 190);
        btnPrint.setX(width - 190);
        btnPrint.setY(y + 200);

        // Per-client placement overrides the default: these two clients pin both buttons to x=10.
        if ("ibewlocal531".equalsIgnoreCase(BuildConfig.CLIENT) || "iueclocal3".equalsIgnoreCase(BuildConfig.CLIENT)) {
            btnBack.setX(10);
            btnPrint.setX(10);
        }
        // BMWED moves the buttons 450 pixels in from the right and fixes their Y at 90 and 290.
        if ("BMWED".equalsIgnoreCase(BuildConfig.CLIENT)) {
            btnBack.setX(width - 450);
            btnPrint.setX(width - 450);
            btnBack.setY(90);
            btnPrint.setY(290);
        }

        btnBack.setVisibility(View.INVISIBLE);
        btnPrint.setVisibility(View.INVISIBLE);

        // Set the title and load the url
        boolean authRequired = extras != null && extras.getBoolean("protected");
        if (extras != null && extras.containsKey("scrap")) shouldScrapForPhone = true;
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
        // JavaScript and DOM storage are turned on before any load, so they already apply to the
        // first page.
        binding.webview.getSettings().setJavaScriptEnabled(true);
        binding.webview.getSettings().setDomStorageEnabled(true);
        binding.webview.setWebChromeClient(new RegistrationWebChromeClient());
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        binding.webview.getSettings().setBuiltInZoomControls(true);
        binding.webview.getSettings().setDisplayZoomControls(false);
        binding.webview.getSettings().setSupportZoom(true);
        // Back walks the WebView history first and closes the activity only when there is nothing
        // left to go back to.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (binding.webview.canGoBack()) {
                    binding.webview.goBack();
                } else {
                    finish();
                }
            }
        });
        binding.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner hides after every finished page, and the cache is dropped each time,
                // so later navigations fetch fresh content.
                binding.pBar.setVisibility(View.GONE);
                view.clearCache(true);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The same progress bar is also shown by checkForAuthentication while a login is
                // checked.
                binding.pBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The dead WebView is detached and destroyed. Returning true tells the system the
                // app handled the renderer loss, so the app process is not killed.
                if (view != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                    view.destroy();
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                // The request-based callback delegates to the string overload, so both callback
                // forms share one routing table.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Checks run in order and the first match wins: mailto, tel, the document
                // extensions, any URL containing "zoom", the local134v24 page, plain http(s), then
                // everything else goes to other apps.
                if (url.startsWith("mailto")) {
                    startEmail(url);
                    return true;
                }

                if (url.startsWith("tel")) {
                    callPhone(url);
                    return true;
                }

                // The extension test looks at the very end of the whole URL, so ".../a.pdf?x=1"
                // does not match and falls through to the http branch. If building the viewer URL
                // throws, the error is logged and false lets the WebView load the original link
                // itself.
                if (url.toLowerCase().endsWith("pdf")) {
                    try {
                        String pdfUrl = getEncodedUrl(url);
                        Log.i("info", pdfUrl);
                        btnBack.setVisibility(View.VISIBLE);
                        btnPrint.setVisibility(View.VISIBLE);
                        view.clearCache(true);
                        view.clearHistory();
                        WebSettings settings = view.getSettings();
                        settings.setBuiltInZoomControls(true);
                        settings.setDisplayZoomControls(false);
                        view.loadUrl(pdfUrl);
                        return true;
                    } catch (Exception e) {
                        Log.e("error", "Error loading PDF", e);
                    }
                } else if (url.toLowerCase().endsWith("docx") ||
                        url.toLowerCase().endsWith("doc")) {
                    try {
                        String googleDocsUrl = "https://docs.google.com/viewer?embedded=true&url=" + encodeUrlComponent(url);
                        btnBack.setVisibility(View.VISIBLE);
                        btnPrint.setVisibility(View.VISIBLE);
                        view.loadUrl(googleDocsUrl);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                } else if (url.toLowerCase().endsWith("xlsx") || url.toLowerCase().endsWith("xls")) {
                    try {
                        // Spreadsheets use the same embedded viewer and button handling as Word
                        // files.
                        String excelUrl = "https://docs.google.com/viewer?embedded=true&url=" + encodeUrlComponent(url);
                        btnBack.setVisibility(View.VISIBLE);
                        btnPrint.setVisibility(View.VISIBLE);
                        view.loadUrl(excelUrl);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                } else if (url.toLowerCase().contains("zoom")) {
                    if (startBrowsableIntent(url, "com.android.chrome")) {
                        return true;
                    }
                    return startBrowsableIntent(url, null);
                } else if ("local134v24".equalsIgnoreCase(BuildConfig.CLIENT) && url.contains("members.dll")) {
                    WebView webView = binding.webview;
                    WebSettings cbiseseSettings = webView.getSettings();
                    cbiseseSettings.setUseWideViewPort(false);
                    cbiseseSettings.setLoadWithOverviewMode(false);
                    cbiseseSettings.setTextZoom(100);
                    cbiseseSettings.setLoadWithOverviewMode(false);
                    webView.setInitialScale(100);
                    view.loadUrl(url);
                    return true;
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return openExternallyOrFallback(url);
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                String message = "SSL Certificate error.";
                // Error kinds not listed keep the generic text; the sentence added below applies
                // in every case.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                }
                message += " The page can't be loaded securely.";
                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // With the "protected" flag set, stored credentials are appended to url in the form
        // BuildConfig.CLIENT expects. When isCredentialAvailable returns false, the login dialog
        // is shown instead.
        if (authRequired) {
            if (isCredentialAvailable()) {
                String u = "";
                String p = "";
                AppPreferences pref = new AppPreferences(WebViewActivity.this);
                u = pref.getUsername();
                String deviceID = pref.getRegId();
                String isClientVal = "other";
                // For aeu, url is left unchanged, and a drive.google.com link (found past position
                // 0) starts getMemberInfo. The code below still loads url at once;
                // openDriveIfExecutive then reloads it or redirects.
                if ("aeu".equalsIgnoreCase(BuildConfig.CLIENT)) {
                    if (url.indexOf("drive.google.com") > 0) {
                        getMemberInfo.execute((Void) null);
                    }
                } else if ("PIIERS".equalsIgnoreCase(BuildConfig.CLIENT)) {
                    // PIIERS starts a new query with "?", while the other clients append with "&"
                    // to an existing query. The "WSCFF Users" title selects client=wscff, any
                    // other title selects client=other, and the stored password is sent as is.
                    if (title.equals("WSCFF Users")) {
                        isClientVal = "wscff";
                    } else {
                        isClientVal = "other";
                    }
                    p = pref.getPassword();
                    url = url + "?action=applogin&username=" + u + "&password=" + p + "&client=" + isClientVal;
                } else if ("ibew8".equalsIgnoreCase(BuildConfig.CLIENT)) {
                    p = pref.getPassword();
                    url = url + "&action=applogin&username=" + u + "&password=" + p;
                } else if ("ibew465".equalsIgnoreCase(BuildConfig.CLIENT)) {
                    p = pref.getPassword();
                    url = url + "&action=applogin&username=" + u + "&password=" + p;
                } else if ("ibewlocal531".equalsIgnoreCase(BuildConfig.CLIENT)) {
                    if (url.contains("SID=")) {
                        String sid = pref.getSID();
                        url = url + sid;
                    } else {
                        p = pref.getPassword();
                        url = url + "&action=applogin&username=" + u.trim() + "&password=" + p + "&deviceID" +
                                "=" + deviceID;
                    }
                } else {
                    // Every other client sends the MD5 of the stored password; for example,
                    // ...cfm?a=1 becomes
                    // ...cfm?a=1&action=applogin&username=u&password=<md5>&deviceID=<regId>. A
                    // grievtrac URL starts its own query with "?" and locks the screen to
                    // landscape.
                    p = StringUtils.getMD5(pref.getPassword());
                    if (url.indexOf("grievtrac") > 0) {
                        url = url + "?action=applogin&username=" + u + "&password=" + p + "&deviceID" +
                                "=" + deviceID;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        url = url + "&action=applogin&username=" + u + "&password=" + p + "&deviceID" +
                                "=" + deviceID;
                    }
                }
                // In scrape mode the page is fetched off-screen and never shown. Otherwise, a URL
                // that carries deviceID is also requested once in the background through setRegid
                // before the WebView loads it.
                if (shouldScrapForPhone) {
                    scrapForPhone(url);
                } else {
                    if (url.contains("deviceID")) {
                        authenticatedUrlforOneSignal = url;
                        setRegid.execute((Void) null);
                    }
                    // Non-web URLs are first offered to other apps and are loaded in the WebView
                    // only when no app takes them.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        binding.webview.loadUrl(url);
                    } else if (!openExternallyOrFallback(url)) {
                        binding.webview.loadUrl(url);
                    }
                }
            } else {
                promptForCredentials();
            }
        } else {
            // Without login, PDF links in three spellings of the extension become Google Drive
            // viewer URLs. If encoding throws, url keeps its original value.
            if (url.endsWith("pdf")
                    || url.endsWith("PDF")
                    || url.endsWith("Pdf")) {
                try {
                    url = getEncodedUrl(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing PDF URL", e);
                }
            }

            // .doc and .docx links become Google Docs viewer URLs. A PDF that was already wrapped
            // above no longer ends in doc, so it is never wrapped twice.
            if (url.endsWith("docx") || url.endsWith("Docx") || url.endsWith("doc")) {
                try {
                    url = "https://docs.google.com/viewer?embedded=true&url=" + encodeUrlComponent(url);
                } catch (Exception e) {
                    Log.e(TAG, "Error preparing document URL", e);
                }
            }

            if (url.startsWith("http://") || url.startsWith("https://")) {
                binding.webview.loadUrl(url);
            } else if (!openExternallyOrFallback(url)) {
                binding.webview.loadUrl(url);
            }
            binding.webview.getSettings().setBuiltInZoomControls(true);
        }
    }

    /**
     * Hands the chooser result to the pending page callback: a single URI parsed from the result's
     * data string when the user picked something, otherwise null. A result that arrives with no
     * pending callback is ignored.
     */
    private void handleFileChooserResult(ActivityResult result) {
        if (mFilePathCallback == null) {
            return;
        }

        Intent data = result.getData();
        Uri[] results = null;
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            String dataString = data.getDataString();
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }

        // Clearing the callback after delivery lets the next file input start fresh, and
        // onShowFileChooser will not answer this one a second time.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    /**
     * WebChromeClient used only for the page's file input: it opens a system chooser limited to
     * openable image content.
     */
    private class RegistrationWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Any earlier pending callback is answered with null first, so it is not left waiting
            // when a new chooser replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // No extra intents are offered besides the content picker; the empty array keeps
            // EXTRA_INITIAL_INTENTS present but empty.
            Intent[] intentArray = new Intent[0];

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            fileChooserLauncher.launch(chooserIntent);

            // Returning true tells the WebView that the app will call filePathCallback itself,
            // which happens in handleFileChooserResult.
            return true;
        }
    }

    /**
     * Shows the login dialog built from dialog_credentials. OK passes the typed values and the
     * stored registration id to checkForAuthentication, and Cancel closes the activity.
     */
    private void promptForCredentials() {
        final AppPreferences pref = new AppPreferences(WebViewActivity.this);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(WebViewActivity.this);
        alertBuilder.setTitle("Members Only Area");

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = layoutInflater.inflate(R.layout.dialog_credentials, null);
        alertBuilder.setView(view);

        final EditText etUsername = view.findViewById(R.id.etUsername);
        final EditText etPassword = view.findViewById(R.id.etPassword);

        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The registration id is read when OK is pressed, not when the dialog is built.
                String deviceID = pref.getRegId();
                // replace all occurrences of " " with %20 as url cannot have a space character
                String username = etUsername.getText().toString().replaceAll(" ", "%20");
                String password = etPassword.getText().toString().replaceAll(" ", "%20");

                checkForAuthentication(username, password, deviceID);
            }
        });

        alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WebViewActivity.this.finish();
            }
        });

        // The dialog is not cancelable, so back or an outside tap cannot dismiss it; the user must
        // press OK or Cancel.
        alertBuilder.setCancelable(false);
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    private boolean openExternallyOrFallback(String url) {
        if (startBrowsableIntent(url, null)) {
            return true;
        }

        // The second attempt runs only when the fallback differs, so non-fb URLs are never
        // launched twice.
        String fallbackUrl = getBrowserFallbackUrl(url);
        if (!fallbackUrl.equals(url) && startBrowsableIntent(fallbackUrl, null)) {
            return true;
        }

        return false;
    }

    /**
     * Launches ACTION_VIEW with the BROWSABLE category, limited to packageName when one is given,
     * and only when some activity resolves the intent. Any parse or launch exception is swallowed
     * and reported as false.
     */
    private boolean startBrowsableIntent(String url, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (packageName != null && !packageName.isEmpty()) {
                intent.setPackage(packageName);
            }
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private String getBrowserFallbackUrl(String url) {
        if (url == null) {
            return "";
        }
        if (url.startsWith("fb://profile/")) {
            String profileId = url.substring("fb://profile/".length());
            // The query is cut only for profile links, because the id must be the whole value of
            // the id parameter.
            int queryIndex = profileId.indexOf('?');
            if (queryIndex >= 0) {
                profileId = profileId.substring(0, queryIndex);
            }
            return "https://www.facebook.com/profile.php?id=" + profileId;
        }
        if (url.startsWith("fb://")) {
            return "https://www.facebook.com/" + url.substring("fb://".length());
        }
        return url;
    }

    /**
     * Builds and loads the logged-in URL once checkForAuthentication has accepted the credentials.
     * It follows the per-client rules in onCreate but trims both values. Unlike onCreate, only the
     * default branch adds deviceID, grievtrac URLs get no special case, and non-web URLs are not
     * offered to other apps.
     */
    private void tryLoadingUrl(String username, String password) {
        AppPreferences pref = new AppPreferences(WebViewActivity.this);
        String finalUrl = "";

        if ("PIIERS".equalsIgnoreCase(BuildConfig.CLIENT)) {
            // Extras are non-null here because this path is reached only after onCreate found the
            // protected flag in them.
            String title = this.getIntent().getExtras().getString("title");
            String isClientVal = "other";
            if (title.equals("WSCFF Users")) {
                isClientVal = "wscff";
            } else {
                isClientVal = "other";
            }
            finalUrl = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=" + isClientVal.trim();
        } else if ("ibew8".equalsIgnoreCase(BuildConfig.CLIENT)) {
            finalUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
        } else if ("ibew465".equalsIgnoreCase(BuildConfig.CLIENT)) {
            finalUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
        } else if ("ibewlocal531".equalsIgnoreCase(BuildConfig.CLIENT)) {
            if (url.contains("SID=")) {
                String sid = pref.getSID();
                finalUrl = url + sid;
            } else {
                finalUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim();
            }
        } else {
            // The default branch hashes here, so password must be the plain value that
            // authenticationOK reads back from preferences.
            String passwordMD5Encoded = StringUtils.getMD5(password);
            String regId = pref.getRegId();
            finalUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + passwordMD5Encoded.trim() + "&deviceID=" + regId;
        }

        // Same split as onCreate: scrape off-screen, or send the deviceID URL through setRegid and
        // then load it.
        if (shouldScrapForPhone) {
            scrapForPhone(finalUrl);
        } else {
            if (finalUrl.contains("deviceID")) {
                authenticatedUrlforOneSignal = finalUrl;
                setRegid.execute((Void) null);
            }
            binding.webview.loadUrl(finalUrl);
        }
    }

    /**
     * Checks typed credentials on a worker thread. It builds the per-client login URL and GETs it;
     * a response containing both "errortext" and the failure text counts as a wrong login. On
     * success it stores the credentials and a security level, then posts 1; a wrong login posts 2
     * and a null response posts 3, and the handler acts on these on the main thread.
     */
    private void checkForAuthentication(final String username, final String password, final String deviceID) {
        binding.pBar.setVisibility(View.VISIBLE);
        final AppPreferences pref = new AppPreferences(WebViewActivity.this);
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                String finalUrl = "";
                String passwordMD5Encoded = "";

                // PIIERS sends the plain password with no deviceID. It leaves passwordMD5Encoded
                // empty, and that empty value is what the security-level URL later sends.
                if ("PIIERS".equalsIgnoreCase(BuildConfig.CLIENT)) {
                    String title = WebViewActivity.this.getIntent().getExtras().getString("title");
                    if (title.equals("WSCFF Users")) {
                        finalUrl = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=wscff";
                    } else {
                        finalUrl = url + "?action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&client=other";
                    }
                } else if ("ibew8".equalsIgnoreCase(BuildConfig.CLIENT)) {
                    // Despite the variable name, ibew8 and ibew465 send the plain password here
                    // and again in the security-level URL.
                    passwordMD5Encoded = password;
                    finalUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + passwordMD5Encoded.trim() + "&deviceID=" + deviceID;
                } else if ("ibew465".equalsIgnoreCase(BuildConfig.CLIENT)) {
                    passwordMD5Encoded = password;
                    finalUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + passwordMD5Encoded.trim() + "&deviceID=" + deviceID;
                } else if ("ibewlocal531".equalsIgnoreCase(BuildConfig.CLIENT)) {
                    // passwordMD5Encoded also stays empty for ibewlocal531.
                    finalUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + password.trim() + "&deviceID=" + deviceID;
                    String sidLoginUrl = "https://www.localchapter.example/index_blank" +
                            ".cfm?zone=app/sid.cfm&action=applogin&username=" + username.trim() + "&password=" + password.trim();
                    // SIDFetch runs separately and saves the SID only when its request returns, so
                    // the getSID read just below may still return the value stored earlier.
                    SIDFetch.execute(sidLoginUrl);
                    if (url.contains("SID=")) {
                        String sid = pref.getSID();
                        finalUrl = url + sid;
                    }
                } else {
                    passwordMD5Encoded = StringUtils.getMD5(password);
                    finalUrl = url + "&action=applogin&username=" + username.trim() + "&password=" + passwordMD5Encoded.trim() + "&deviceID=" + deviceID;
                }
                // Only a null response counts as unreachable; any non-null body that lacks the
                // failure markers is accepted as a successful login.
                String returnValue = NetUtils.executeGetRequest(finalUrl);
                // Screen's incorrect-login text is used when it is non-empty. Otherwise dcsea and
                // tcslea match plain "Incorrect", and every other client matches "<b>Incorrect".
                String failMessage = Screen.getIncorrectText();
                if (failMessage.length() < 1) {
                    if ("dcsea".equalsIgnoreCase(BuildConfig.CLIENT)
                            || "tcslea".equalsIgnoreCase(BuildConfig.CLIENT)) {
                        failMessage = "Incorrect";
                    } else {
                        failMessage = "<b>Incorrect";
                    }
                }
                if (returnValue != null) {
                    if (returnValue.contains("errortext")
                            && returnValue.contains(failMessage)) {
                        handler.sendEmptyMessage(2);
                        return;
                    }
                    // Receives the typed values, with spaces already turned into %20 and not
                    // trimmed; authenticationOK later reads username and password back from these
                    // preferences.
                    final AppPreferences pref = new AppPreferences(getApplicationContext());
                    pref.updateUsernamePassword(username, password);
                    String portalUrl = Screen.getLoginUrl();
                    if (!"PIIERS".equalsIgnoreCase(BuildConfig.CLIENT)) {
                        int indexPageStart = portalUrl.indexOf("/index.cfm?");
                        portalUrl = portalUrl.substring(0, indexPageStart);
                    }
                    String securityLevelResponse = "";
                    if (!portalUrl.contains("https")) {
                        portalUrl = portalUrl.replace("http", "https");
                    }
                    String securityLevelUrl = portalUrl + "/app/user.cfm?action=applogin&username" +
                            "=" + username.trim() + "&password=" + passwordMD5Encoded.trim();
                    securityLevelResponse = NetUtils.executeGetRequest(securityLevelUrl);
                    // A response containing "|3.0" stores "admin" and any other response stores
                    // "member". A null response is retried once, and if both are null the stored
                    // level is left unchanged.
                    if (securityLevelResponse != null) {
                        if (securityLevelResponse.contains("|3.0")) {
                            pref.updateSecurityLevel("admin");
                        } else {
                            pref.updateSecurityLevel("member");
                        }
                    } else {
                        securityLevelResponse = NetUtils.executeGetRequest(securityLevelUrl);
                        if (securityLevelResponse != null) {
                            if (securityLevelResponse.contains("|3.0")) {
                                pref.updateSecurityLevel("admin");
                            } else {
                                pref.updateSecurityLevel("member");
                            }
                        }
                    }
                    // Message 1 is posted even when the security-level lookup failed, because only
                    // the login response decides success.
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        };
        thread.start();
    }

    /**
     * Created with the no-argument Handler constructor during activity construction, so it runs on
     * the main thread. Workers post codes here: 1 accepted, 2 wrong credentials, 3 no response,
     * 100 phone number saved, 200 scrape failed. The spinner is hidden for every code.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            binding.pBar.setVisibility(View.GONE);
            if (msg.what == 3) {
                couldNotAuthenticate();
            } else if (msg.what == 2) {
                authenticationFailed();
            } else if (msg.what == 1) {
                authenticationOK();
            } else if (msg.what == 100) {
                phoneNumberScraped();
            } else if (msg.what == 200) {
                Toast.makeText(WebViewActivity.this, "Could not get the emergency contact number.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Reads the credentials back from preferences and builds the final URL with them.
     */
    private void authenticationOK() {
        AppPreferences pref = new AppPreferences(WebViewActivity.this);
        String u = pref.getUsername();
        String p = pref.getPassword();
        tryLoadingUrl(u, p);
    }

    /**
     * Shows a toast for each rejection, then either re-prompts or gives up.
     */
    private void authenticationFailed() {
        Toast.makeText(WebViewActivity.this, "Wrong Credentials. Please try again.", Toast.LENGTH_LONG).show();
        nbrAttempts = nbrAttempts + 1;
        // On the second rejection url is replaced by the forgot-password page and loaded, with no
        // further prompt.
        if (nbrAttempts > 1) {
            // At least two wrong password attempts, direct user to forgot password screen
            url = Screen.getForgotPasswordUrl();
            binding.webview.loadUrl(url);
        } else {
            promptForCredentials();
        }
    }

    /**
     * An unreachable server re-prompts without counting as a failed attempt.
     */
    private void couldNotAuthenticate() {
        Toast.makeText(WebViewActivity.this, "Could not authenticate. Please try again.", Toast.LENGTH_LONG).show();
        promptForCredentials();
    }

    /**
     * ACTION_SENDTO with the mailto URI opens a mail app. When none exists, startActivity throws,
     * and the exception becomes a toast.
     */
    private void startEmail(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(WebViewActivity.this, "Sorry, no email client found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. A missing dialer ends in a toast.
     */
    private void callPhone(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_DIAL);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(WebViewActivity.this, "Sorry, no dialer application found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows the same history-first rule as the dispatcher callback; with no history left, super
     * passes the press on.
     */
    @Override
    public void onBackPressed() {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fetches url with Jsoup on a worker thread and saves the emergency contact number from the
     * first h1.
     */
    private void scrapForPhone(final String url) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Document document = Jsoup.connect(url).get();
                    // Any failure posts 200, which shows a toast and closes the activity. This
                    // includes a network error, a page with no h1 and a heading shorter than four
                    // characters.
                    Element body = document.select("h1").get(0);
                    String number = body.html();
                    AppPreferences pref = new AppPreferences(WebViewActivity.this);
                    // The first four characters of the heading's inner HTML are dropped; for
                    // example, "Tel 555-0100" saves "555-0100".
                    pref.setEmergencyContactNumber(number.substring(4));
                    handler.sendEmptyMessage(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(200);
                }
            }
        };
        thread.start();
    }

    /**
     * RESULT_OK is returned only after the number has been passed to preferences, and the activity
     * then closes.
     */
    private void phoneNumberScraped() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Back-button handler: goes back in the WebView history and clears the cache, or closes the
     * activity when there is no history.
     */
    public void onBack(View v) {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack();
            binding.webview.clearCache(true);
        } else {
            finish();
        }
    }

    /**
     * Prints whatever the WebView currently shows, such as a document opened in a viewer, through
     * the system print service.
     */
    public void onPrint(View v) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = binding.webview.createPrintDocumentAdapter();
        // The job name is the project_id string resource plus " Document". Default attributes
        // leave paper size and other options to the print dialog.
        String jobName = getString(R.string.project_id) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * Requests the user record with the stored username and MD5 password, then hands the result to
     * openDriveIfExecutive on the main thread.
     */
    private AsyncTask<Void, Void, String> getMemberInfo = new AsyncTask<Void, Void, String>() {
        protected String doInBackground(Void... params) {
            String newurl = String.format("https://www.memberportal.example/app/user.cfm?action=applogin&username=%s&password=%s", new AppPreferences(getApplicationContext()).getUsername(), StringUtils.getMD5(new AppPreferences(getApplicationContext()).getPassword()));
            String returnvalue = NetUtils.executeGetRequest(newurl);
            // Keeps the text from the last '|' onward; for example, "a|b|Executive" yields
            // "|Executive".
            returnvalue = returnvalue.substring(returnvalue.lastIndexOf('|'));
            return returnvalue;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            openDriveIfExecutive(result);
        }
    };
    /**
     * Written just before setRegid starts, and read by setRegid on its background thread.
     */
    public String authenticatedUrlforOneSignal;
    /**
     * GETs authenticatedUrlforOneSignal with a new OkHttpClient and closes the response unread.
     * Any failure returns null, and the result is not used afterwards.
     */
    private AsyncTask<Void, Void, String> setRegid = new AsyncTask<Void, Void, String>() {
        protected String doInBackground(Void... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(authenticatedUrlforOneSignal)
                        .build();
                Response response = client.newCall(request).execute();
                response.close();
                return authenticatedUrlforOneSignal;
            } catch (Exception e) {
                return null;
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    };

    /**
     * Loads the original url when "executive", in any case, appears after the first character. The
     * text from getMemberInfo starts with '|', so a match is never at index 0. Otherwise a toast
     * explains and the member main page loads with the stored username and MD5 password.
     */
    private void openDriveIfExecutive(String memberinfo) {
        if (memberinfo.toLowerCase().indexOf("executive") > 0) {
            binding.webview.loadUrl(url);
        } else {
            Toast.makeText(WebViewActivity.this, "Sorry, Only Members of the Executive Board can access the Google Drive.", Toast.LENGTH_LONG).show();
            String newurl = String.format("https://www.memberportal.example/index_app.cfm/zone=/quamelia/member_main.cfm?action=applogin&username=%s&password=%s", new AppPreferences(getApplicationContext()).getUsername(), StringUtils.getMD5(new AppPreferences(getApplicationContext()).getPassword()));
            binding.webview.loadUrl(newurl);
        }
    }

    private String getEncodedUrl(String url) {
        return "https://drive.google.com/viewer?url=" + encodeUrlComponent(url);
    }

    /**
     * Applies form encoding, so spaces become '+' and reserved characters are percent-encoded; for
     * example, "a b&c" gives "a+b%26c".
     */
    private String encodeUrlComponent(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Failed to encode URL component", e);
            return value;
        }
    }

    /**
     * GETs the given URL and stores the whole response body as the SID through setSID. On failure
     * the exception is printed and null is returned.
     */
    private AsyncTask<String, Void, String> SIDFetch = new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... urls) {
            String url = urls[0];
            AppPreferences pref = new AppPreferences(getApplicationContext());
            String sid = null;
            try {

                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Response response = client.newCall(request).execute();
                // The raw body is kept as is, so any surrounding whitespace becomes part of the
                // SID appended to later URLs.
                sid = response.body().string();
                pref.setSID(sid);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return sid;
        }

        @Override
        protected void onPostExecute(String sid) {
            super.onPostExecute(sid);
            // The action-bar subtitle changes only when a SID was read; a failed fetch leaves both
            // the subtitle and the stored SID unchanged.
            if (sid != null) {
                getSupportActionBar().setSubtitle("SID: " + sid);
            }
        }
    };
}
