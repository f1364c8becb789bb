/*
 * Passes WebView page events to a WebPageCallback, rewrites or acts on certain links, and keeps a
 * Socket.IO connection for each shown page. Every finished page first closes the old socket, then
 * injects a script that hands the page's socket parameters to the fragment's jsi bridge, which
 * calls connectSocket. Socket events for each system are passed back into page JavaScript
 * functions. hasError is reset when a page starts and set by either error callback, and it keeps a
 * failed load from reaching pageFinished and the back-button script.
 */
package lt.lanlelin.protegus_dissel.webclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.socket.client.IO;
import io.socket.client.Socket;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Locale;

import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.ShortcutHandler;
import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.fragments.MainActivityFragment;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.ShortcutResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SocketParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWebViewClient extends WebViewClient {
    private WebPageCallback callback;
    public boolean socketParamsSet = false;
    /**
     * Set by the error callbacks and cleared in onPageStarted. While it is true, onPageFinished
     * stops after the socket script.
     */
    private boolean hasError = false;
    /**
     * Written by the socket's connect and disconnect listeners and by disconnectSocket.
     */
    private boolean socketConnected = false;
    private Socket socket;

    private Context context;

    public AppWebViewClient(Context context, WebPageCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Asks for the email, an ID token and a server auth code for the server_client_id resource. It
     * starts the intent through the callback, which must be the MainActivityFragment, with code
     * 100 so that fragment's onActivityResult receives the account.
     */
    private void startGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .requestServerAuthCode(context.getResources().getString(R.string.server_client_id))
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ((MainActivityFragment) callback).startActivityForResult(signInIntent, 100);
    }


    /**
     * Signs the Google account out of the app. The completion listener is empty, so the outcome is
     * not checked.
     */
    private void googleSignOut() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getResources().getString(R.string.server_client_id))
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        mGoogleSignInClient.signOut().addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });

    }


    /**
     * Passes the href of every element with class btn and data-handlers equal to back to
     * jsi.setBackButtonUrl, so with several such buttons the last one is kept.
     */
    private void injectBackButtonScript(WebView webView) {
        String js = "javascript: var elements = document.getElementsByClassName('btn'); \n" +
                "for (i = 0; i<elements.length; i++) {\n" +
                "if (elements[i].getAttribute('data-handlers')!=null && elements[i].getAttribute('data-handlers')=='back') {\n" +
                "window.jsi.setBackButtonUrl(elements[i].getAttribute('href'));\n" +
                "}\n" +
                "}";
        webView.loadUrl(js);
    }

    /**
     * The page's getSocketParams is called only when it exists as a function, so pages without it
     * open no socket.
     */
    private void injectSocketParamsScript(WebView webView) {
        String js = "javascript:(function() { if (typeof getSocketParams !== 'undefined' && typeof getSocketParams === 'function') {window.jsi.onSocketParamsGot(getSocketParams());}})()";
        webView.loadUrl(js);
    }

    private boolean isGoogleSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    /**
     * Socket listeners fire off the UI thread, so the call is posted to it through the context,
     * which must be a MainActivity. The data is a JSON array of the event arguments, as in
     * showAreaStatusIcon([{...}]). Percent signs are escaped because loadUrl percent-decodes
     * javascript: URLs.
     */
    private void callJsFunction(final String functionName, final String data, final WebView webView) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String jsFunction = "javascript:(function() { " + functionName + "(" + data.replace("%", "%25") + ");})()";
                webView.loadUrl(jsFunction);
            }
        });
    }

    public void connectSocket(final WebView webView, final SocketParams params) throws MalformedURLException, URISyntaxException {
        // The host is the first 28 characters of the base address, which is the address without
        // its trailing slash, followed by a colon and the port. Port 3000, for example, gives that
        // host with :3000.
        String url = String.format("%s:%s", "https://m.alarm-home.example/".substring(0, 28), params.getPort());
        IO.Options options = new IO.Options();
        // The token from the page goes in the handshake query.
        options.query = "token=" + params.getToken();
        socket = IO.socket(url, options);
        socket.on("connect", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnected = true;
                // On every connect the options are sent again as JSON in a client-options event.
                socket.emit("client-options", new com.google.gson.Gson().toJson(params.getOptions()));
            }
        }).on("disconnect", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketConnected = false;
            }
        });
        int[] systemIds;
        boolean readSystemsFromStorage = true;
        systemIds = new int[0];
        // The options are serialised with Gson and re-read with org.json to find a systems array
        // of ints. Any JSONException, including a missing array, null options or a non-numeric
        // entry, falls back to params.getSystemIds().
        String opts = new com.google.gson.Gson().toJson(params.getOptions());
        try {
            JSONObject jsonObject = new JSONObject(opts);
            JSONArray jsonArray = jsonObject.getJSONArray("systems");

            if (jsonArray != null) {
                systemIds = new int[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    systemIds[i] = jsonArray.getInt(i);
                }
                readSystemsFromStorage = false;
            }
        } catch (JSONException e) {
            // no usable systems list in the options, the ids from the params are used below
        }

        if (readSystemsFromStorage) {

            systemIds = params.getSystemIds();
        }
        if (systemIds != null) {
            // Each system id gets two channels. Id 7, for example, listens on
            // auto-reload-channel:7 for showAreaStatusIcon and on system-status-reload:7 for
            // updateSystemStatus.
            for (final int systemId : systemIds) {
                socket.on("auto-reload-channel:" + systemId, new io.socket.emitter.Emitter.Listener() {

                            @Override
                            public void call(Object... args) {
                                String data = new com.google.gson.Gson().toJson(args);
                                callJsFunction("showAreaStatusIcon", data, webView);
                            }
                        }
                )
                        .on("system-status-reload:" + systemId, new io.socket.emitter.Emitter.Listener() {

                            @Override
                            public void call(Object... args) {
                                String data = new com.google.gson.Gson().toJson(args);
                                callJsFunction("updateSystemStatus", data, webView);
                            }
                        });
            }
        }
        // A new socket is built on every call. onPageFinished has already disconnected the
        // previous one and cleared the flag before the page script leads here.
        if (!socketConnected) {
            socket.connect();
        }

    }

    /**
     * Can be called repeatedly. The socket field is kept, so a later call disconnects the same
     * socket again.
     */
    public void disconnectSocket() {
        // also closes a socket that is still connecting
        if (socket != null) {
            socketConnected = false;
            socket.disconnect();
        }
    }

    public void setSocketParamsSet(boolean socketParamsSet) {
        this.socketParamsSet = socketParamsSet;
    }

    /**
     * The old socket is closed and the params script injected even for a failed load; only the
     * cookie sync, pageFinished and the back-button script are skipped. The back-button script
     * runs after pageFinished has cleared pendingUrl.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        disconnectSocket();
        injectSocketParamsScript(view);
        if (hasError) {
            return;
        }

        CookieSyncManager.getInstance().sync();
        callback.pageFinished(url);
        injectBackButtonScript(view);

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Cleared here so an earlier failure does not hide this load from onPageFinished.
        hasError = false;
        callback.pageStarted(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Older error callback. Both overloads mark the load failed and hand the code to the
        // callback.
        hasError = true;
        callback.errorOccurred(errorCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        super.onReceivedError(view, req, rerr);
        hasError = true;
        callback.errorOccurred(rerr.getErrorCode());
    }

    /**
     * Returning true means this method handled the link itself, by loading a rewritten URL or
     * starting sign-in. Returning false lets the WebView load the link unchanged, after any side
     * effect below.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (socketConnected) {
            disconnectSocket();
        }
        // links are matched in lower case, but loaded and handed on as given
        String givenUrl = url;
        url = url.toLowerCase(Locale.ENGLISH);
        if (url.contains("/register") && !url.contains("device_type=android")) {
            // /register?a=1 becomes /register?a=1&device_type=android, and /register becomes
            // /register?device_type=android. Links already carrying the flag go through unchanged.
            view.loadUrl(givenUrl + (url.contains("?") ? "&" : "?") + "device_type=android");
            return true;
        } else if (url.contains("/login/google")) {
            startGoogleSignIn();
            return true;
        } else if (url.contains("/logout")) {
            googleSignOut();
        } else if (url.contains("/user/delete/")) {
            googleSignOut();
            ShortcutHandler shortcutHandler = new ShortcutHandler(context);

            shortcutHandler.removeShortcutsForPath(givenUrl);

        } else if (url.contains("/profile/confirm-delete")) {
            googleSignOut();
        } else if (url.contains("/shortcut/add")) {

            // A link that already has shortcut_id is the reloaded one and loads normally.
            // Otherwise the shortcut is created and the link is reloaded with &shortcut_id=<id>,
            // or &shortcut_id=0 when creation failed.
            if (url.contains("shortcut_id=")) return false;

            ShortcutHandler shortcutHandler = new ShortcutHandler(context);

            ShortcutResult result = shortcutHandler.createShortcut(givenUrl);

            String modifyAddition = result.isSuccess() ? "&shortcut_id=" + result.getShortcutId() : "&shortcut_id=0";

            view.loadUrl(givenUrl + modifyAddition);

            return true;

        } else if (url.contains("/shortcut/remove")) {
            ShortcutHandler shortcutHandler = new ShortcutHandler(context);
            shortcutHandler.removeShortcutByUri(givenUrl);
        } else if (url.contains("/shortcut/update")) {
            ShortcutHandler shortcutHandler = new ShortcutHandler(context);
            shortcutHandler.updateShortcut("", false, false, "", "", "", 0);
        }
        else if (url.contains("/profile/edit")) {
            String addition;
            // Marks the edit page with google_linked=1 when a Google account is signed in on the
            // device, and with 0 otherwise, using ? or & as for register. A link that already has
            // the flag loads as is.
            if (isGoogleSignedIn()) {
                if (url.contains("google_linked")) {
                    return false;
                }
                addition = "google_linked=1";
            } else {
                if (url.contains("google_linked")) {
                    return false;
                }
                addition = "google_linked=0";
            }

            view.loadUrl(givenUrl + (url.contains("?") ? "&" : "?") + addition);

            return true;
        } else if (url.contains("/unlink/google/completed")) {
            // Once unlinking completes, a Google account that is still signed in is signed out
            // locally.
            if (isGoogleSignedIn()) {
                googleSignOut();
            }
        }

        return false;
    }

    /**
     * Implemented by MainActivityFragment. pageFinished is called only for loads without a
     * reported error.
     */
    public interface WebPageCallback {
        void pageFinished(String url);
        void pageStarted(String url);
        void errorOccurred(int errorCode);
    }
}
