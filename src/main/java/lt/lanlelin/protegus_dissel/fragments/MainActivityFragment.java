/*
 * Hosts the app's WebView and turns the page events reported by AppWebViewClient into app state.
 * Each finished page runs a cookie check, and when a session first appears the fragment marks the
 * user logged in, starts the registration, translation, id and switch-icon services, and syncs
 * shortcuts. A failed load swaps in about:blank and an error panel whose retry button reloads the
 * last real URL seen in pageStarted. Page scripts reach the fragment through JsBridge, exposed as
 * "jsi", to store a back-link URL or hand over socket parameters. Google sign-in results come back
 * through onActivityResult.
 */
package lt.lanlelin.protegus_dissel.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.ShortcutHandler;
import lt.lanlelin.protegus_dissel.UserSettings;
import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.layout.AppLogger;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SocketParams;
import lt.lanlelin.protegus_dissel.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus_dissel.services.IntentServiceSetId;
import lt.lanlelin.protegus_dissel.webclient.AppWebViewClient;

public class MainActivityFragment extends Fragment implements AppWebViewClient.WebPageCallback {
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorText;
    private AppWebViewClient webClient;
    /**
     * Last URL a load started for, skipping about:blank. The retry button reloads it, and while it
     * is still null a retry only shows the progress bar.
     */
    private String currentUrl;
    /**
     * True until the first pageFinished. It picks the branch taken there, and it limits the
     * progress bar in pageStarted to the first load.
     */
    private boolean firstLoad = true;
    /**
     * Back-link URL reported by the page through JsBridge. pageFinished clears it before
     * AppWebViewClient injects the back-button script, so afterwards it holds the link of the page
     * just shown, or null if that page has none.
     */
    private String pendingUrl = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.log(false, "MainActivityFragment", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        bindViews(view);
        return view;
    }

    /**
     * With setRetainInstance(true) this runs only when the fragment goes away for good, not on a
     * configuration change. webClient is still null if no view was ever created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webClient != null) {
            webClient.disconnectSocket();
        }
    }

    /**
     * Runs from onCreateView, so the views exist before onViewCreated configures the WebView. The
     * font is read from the app's assets on every view creation.
     */
    private void bindViews(View v) {
        webView = v.findViewById(R.id.web_view);
        progressBar = v.findViewById(R.id.progressbar);
        errorLayout = v.findViewById(R.id.error_layout);
        errorText = v.findViewById(R.id.error_tv);
        Typeface myFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-condensed.light.ttf");
        errorText.setTypeface(myFont);
        ImageButton errorBtn = v.findViewById(R.id.error_ib);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry goes ahead only when AppLogger.isOnline() reports a connection.
                // pageStarted hides the error panel once the reload begins.
                if (AppLogger.isOnline()) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                } else {
                    ((MainActivity) getActivity()).showToast("No internet connection");
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLogger.log(false, "MainActivityFragment", "onViewCreated");

        // A new client is made for every created view, so the socket and error state it holds go
        // with the current WebView.
        webClient = new AppWebViewClient(getContext(), this);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        // The user agent resource is a format string, filled with the WebView's default user agent
        // and the device language code, such as en.
        String userAgent = getString(R.string.f_ma_user_agent, webView.getSettings().getUserAgentString(),
                Locale.getDefault().getLanguage());
        webSettings.setUserAgentString(userAgent);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {


                    // On Android 6.0 and later without storage permission, only the permission
                    // request with code 1 is made, and this download does not start.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext().getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        //requesting permission.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        // The name comes from the URL when it carries these parameters:
                        // date=123&n=0045 gives 123_45.pdf, with the leading zeros of n dropped.
                        // Only date gives 123_ with no extension, only n gives 45.pdf, and neither
                        // falls back to guessFileName below.
                        String fileName = "";
                        Pattern pDate = Pattern.compile("date=(\\d+)");
                        Matcher mDate = pDate.matcher(url);
                        if (mDate.find()) {
                            fileName = mDate.group(1) + "_";
                        }
                        Pattern pOrder = Pattern.compile("n=0*(\\d+)");
                        Matcher mOrder = pOrder.matcher(url);
                        if (mOrder.find()) {
                            fileName += mOrder.group(1) + ".pdf";
                        }

                        // Spaces are escaped before the URL is used for the guessed name, the
                        // request Uri and the cookie lookup.
                        url = url.replace(" ", "%20");
                        if (fileName.equals("")) {
                            fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                        }

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimetype);
                        // Sending the WebView's cookies and user agent lets DownloadManager fetch
                        // the file within the same site session. userAgent here is the value
                        // passed to onDownloadStart.
                        String cookies = CookieManager.getInstance().getCookie(url);
                        request.addRequestHeader("Cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription(UserSettings.getInstance().getStringValue("general.download.started"));
                        request.setTitle(fileName);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // The file goes to the public Downloads folder under fileName, and the
                        // system notification stays after completion.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        if (dm != null) {
                            // The completion receiver is registered just before each enqueue. It
                            // unregisters itself on the first completion broadcast it gets.
                            getContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                            dm.enqueue(request);
                        }
                        Toast.makeText(getContext().getApplicationContext(), UserSettings.getInstance().getStringValue("general.download.started"), Toast.LENGTH_SHORT).show(); //Notify client that download is started


                }
            }

            // A single receiver instance belongs to the listener and is reused for every download.
            BroadcastReceiver receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    getContext().unregisterReceiver(this);
                    Toast.makeText(getContext().getApplicationContext(), UserSettings.getInstance().getStringValue("general.download.finished"), Toast.LENGTH_SHORT).show(); //Notify client download is completed.
                }
            };
        });

        // Scripts injected by AppWebViewClient call this object as window.jsi.
        webView.addJavascriptInterface(new JsBridge(), "jsi");
    }


    /**
     * Loads the site root with android_app=1. It is also the fallback when Google sign-in fails.
     */
    public void loadDefaultUrl() {
        AppLogger.log(false, "MainActivityFragment", "loadDefaultUrl");
        String url = "https://m.alarm-home.example/".concat("?android_app=1");

        webView.loadUrl(url);
    }

    /**
     * With join, the path is appended to the site's base address, as with the sign-in path built
     * in handleGoogleSignIn. Without it, the argument is loaded as a full URL.
     */
    public void loadPath(String path, boolean join) {

        AppLogger.log(false, "MainActivityFragment", "Path " + path);

        if (join) {
            String url = "https://m.alarm-home.example/".concat(path);
            webView.loadUrl(url);
            AppLogger.log(false, "MainActivityFragment", "new Url " + url);
        } else {
            webView.loadUrl(path);
        }
    }

    /**
     * Loads the back-link the current page reported, and does nothing when it reported none.
     */
    public void reloadPendingUrl() {
        if (pendingUrl != null) {
            webView.loadUrl(pendingUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code AppWebViewClient uses to start the Google sign-in intent.
        if (requestCode == 100) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignIn(task);
        }
    }

    /**
     * A successful result sends the ID token and the server auth code to the site as query
     * parameters of /check/google. An ApiException, such as a cancelled sign-in, returns to the
     * default page instead.
     */
    private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String acCode = account.getServerAuthCode();
            String idToken = account.getIdToken();

            String path = "/check/google?id_token=" + idToken + "&ac=" + acCode;
            loadPath(path, true);
        } catch (ApiException e) {
            loadDefaultUrl();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log(false, "MainActivityFragment", "onCreate");
        // Keeping the instance across configuration changes preserves firstLoad, currentUrl,
        // pendingUrl and webClient.
        setRetainInstance(true);
    }


    /**
     * AppWebViewClient skips this call when the load reported an error, so it runs only for
     * successful loads.
     */
    @Override
    public void pageFinished(String url) {

        AppLogger.log(false, "MainActivityFragment", "onFinished()");
        progressBar.setVisibility(View.GONE);

        pendingUrl = null;

        // Lower-casing makes the address check below ignore case.
        url = url.toLowerCase(Locale.ENGLISH);

        // The first finished load restores an existing session, which must be on the site itself.
        // Updating is switched on whether or not a session was found.
        if (firstLoad) {
            if (hasSession() && url.contains("https://m.alarm-home.example/")) {

                AppLogger.log(false, "MainActivityFragment", "still has session");
                AppContext.getInstance().setLoggedIn(true);
                ensureRegistered();
                startTranslationService();
                startSetIdService();
                startSwitchIconsService();
                initAppSession();
            }
            AppContext.getInstance().setUpdating(true);
            firstLoad = false;
        } else {

            // Later loads act only on the change from logged out to logged in. Clearing the
            // token-sent flag makes ensureRegistered send the token again for the new login.
            if (hasSession() && !AppContext.getInstance().getLoggedIn()) {

                AppLogger.log(false, "MainActivityFragment", "has session");
                AppContext.getInstance().setUpdating(true);
                AppContext.getInstance().setLoggedIn(true);
                UserSettings.getInstance().setGcmTokenSent(false);
                ensureRegistered();
                startTranslationService();
                startSetIdService();
                startSwitchIconsService();
                initAppSession();
            }
        }
    }

    @Override
    public void pageStarted(String url) {
        AppLogger.log(false, "MainActivityFragment", "onStarted()");
        // Only the first load shows the spinner; later loads start without it.
        if (firstLoad) {
            progressBar.setVisibility(View.VISIBLE);
        }
        errorLayout.setVisibility(View.GONE);
        // errorOccurred loads about:blank, so skipping it keeps the failed URL for the retry
        // button.
        if (!url.equals("about:blank")) {
            currentUrl = url;
        }
    }

    @Override
    public void errorOccurred(int errorCode) {
        AppLogger.log(false, "MainActivityFragment", "onErrorOccurred()");
        // Replacing the failed page with about:blank hides the error page, and the pageStarted for
        // about:blank leaves currentUrl unchanged.
        webView.loadUrl("about:blank");
        errorLayout.setVisibility(View.VISIBLE);
        if (!errorText.getText().equals(UserSettings.getInstance().getStringValue("settings.noConnection"))) {
            errorText.setText(UserSettings.getInstance().getStringValue("settings.noConnection"));
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Returns true unless the site's cookie contains notAuthenticated, so a missing cookie also
     * counts as a session. Seeing the marker while AppContext says logged in turns that flag off,
     * which lets the next page with a session run the login branch of pageFinished again.
     */
    private boolean hasSession() {
        String cookie = CookieManager.getInstance().getCookie("https://m.alarm-home.example/");
        boolean result = (cookie != null && cookie.contains("notAuthenticated"));
        if (result && AppContext.getInstance().getLoggedIn()) {
            AppContext.getInstance().setLoggedIn(false);
            AppLogger.log(false, "MainActivityFragment", "logged out");
        }
        return !result;
    }

    private void startSetIdService() {
        Intent intent = new Intent(getActivity(), IntentServiceSetId.class);
        getContext().startService(intent);
    }

    private void startSwitchIconsService() {
        Intent intent = new Intent(getActivity(), IntentServiceGetSwitchIcons.class);
        getContext().startService(intent);
    }

    private void startTranslationService() {
        Intent intent = new Intent(getActivity(), IntentServiceGetTranslation.class);
        getContext().startService(intent);
    }

    /**
     * With a stored registration id, only the token is sent, and only if it has not been sent yet.
     * With an empty id, the service registers and sends the token in one action.
     */
    private void ensureRegistered() {

        if (!UserSettings.getInstance().getDeviceRegistrationId().equals("")) {
            if (!UserSettings.getInstance().isGcmTokenSent()) {
                sendTokenService();
            }
        } else {
            Intent intent = new Intent(getActivity(), IntentServiceGCMRegistration.class);
            intent.setAction("action_register_to_gcm_and_send_token");
            getContext().startService(intent);
        }
    }

    private void sendTokenService() {
        Intent intent = new Intent(getActivity(), IntentServiceGCMRegistration.class);
        intent.setAction("action_send_token");
        getContext().startService(intent);
    }

    /**
     * Syncs the shortcuts through ShortcutHandler once a session is found.
     */
    private void initAppSession() {
        ShortcutHandler shortcutHandler = new ShortcutHandler(getContext());
        shortcutHandler.syncShortcuts();
    }

    /**
     * Page scripts call these methods as window.jsi. WebView runs them on its own background
     * thread, not the UI thread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void setBackButtonUrl(String url) {
            // The back-button script calls this for each matching button, so the last one on the
            // page wins.
            pendingUrl = url;
        }


        /**
         * Called by the script injected on every finished page when the page defines
         * getSocketParams. The JSON is parsed with Gson into SocketParams and handed to webClient
         * to open the live socket.
         */
        @JavascriptInterface
        public void onSocketParamsGot(String objectString) throws MalformedURLException, URISyntaxException {
            webClient.setSocketParamsSet(true);
            SocketParams params = new com.google.gson.Gson().fromJson(objectString, SocketParams.class);
            webClient.connectSocket(webView, params);
        }

    }


}
