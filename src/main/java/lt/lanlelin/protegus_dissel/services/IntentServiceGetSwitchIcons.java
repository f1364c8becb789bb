/*
 * Brings the local switch icon cache up to date: it lists icon numbers already complete on disk,
 * sends them to the backend, and downloads the on and off images for each number the reply
 * returns. Icons live under switch_icons/<number>/on/icon.png and
 * switch_icons/<number>/off/icon.png in app storage, and a number counts as present only when both
 * files exist. downloadFile removes a partial file on failure so that a broken icon is requested
 * again on the next run.
 */
package lt.lanlelin.protegus_dissel.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_dissel.api.BackendApiFactory;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SwitchIconsResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Downloads any new switch icons to internal apps storage.
 *
 */

public class IntentServiceGetSwitchIcons extends IntentService {

    /**
     * Logs debug message
     * @param msg debug message
     */
    private void log(String msg) {
        Log.d("GET_ICONS", msg);
    }

    /**
     * Fetches url and writes its full body to saveTo, replacing any existing file; errors are
     * logged, not thrown.
     */
    private void downloadFile(String url, String saveTo) {
        try {
            URL u = new URL(url);
            URLConnection ucon = u.openConnection();

            try (BufferedInputStream inStream = new BufferedInputStream(ucon.getInputStream());
                 FileOutputStream fos = new FileOutputStream(saveTo)) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                // Reads one byte at a time into memory, so the whole image is held before anything
                // is written to disk.
                int v = 0;
                // read the byte of input
                while ((v = inStream.read()) != -1) {
                    byteArrayOutputStream.write(v);
                }

                byte[] response = byteArrayOutputStream.toByteArray();
                fos.write(response);
            }
        }
        catch (Exception e) {
            // no file is left, so the icon is not counted as present and is asked for again
            new File(saveTo).delete();
            log(String.valueOf(e.getMessage()));
        }

    }

    public IntentServiceGetSwitchIcons() {
        super("IntentServiceGetSwitchIcons");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            // Same folder that the download loop below fills per icon number, so the two paths
            // must stay in step.
            File typesDir = new File(this.getApplicationContext().getFilesDir(), "/switch_icons");

            if (!typesDir.exists()) {
                if (!typesDir.mkdir()) {
                    log("Could not create switch icon folder. Cannot download any icons.");
                    return;
                }
            }

            File[] list = typesDir.listFiles();
            List<Integer> numbers = new ArrayList<>();

            // Folders whose name is not a whole number, or that lack either icon, are left out of
            // the list, so the server offers them again.
            for (File f : list) {
                if (f.isDirectory() && new File(f, "on/icon.png").exists() && new File(f, "off/icon.png").exists()) {
                    // collect all icon numbers from the already downloaded icons
                    try {
                        int n = Integer.parseInt(f.getName());
                        numbers.add(n);
                    }
                    catch (Exception e) {
                        // not an icon number, skip it
                    }
                }
            }

            // Unboxed into an int array for the API call; an empty array is sent when no icon is
            // complete yet.
            int[] finalNumbers = new int[numbers.size()];
            for (int i = 0, iS = numbers.size(); i < iS; i++) {
                finalNumbers[i] = numbers.get(i);
            }

            // ask server for what icons are missing

            Call<SwitchIconsResult> call = BackendApiFactory.getApi().getSwitchIcons(finalNumbers);

            try {
                log("Getting switch icons...");
                Response<SwitchIconsResult> response = call.execute();
                if (response.isSuccess()) {
                    log("Success");

                    SwitchIconsResult result = response.body();
                    String json = result.getIcons();

                    // The server signals nothing to fetch with an empty JSON array or an empty
                    // string; both end the run before parsing.
                    if (json.equals("[]") || json.equals("")) {
                        log("No new icons to download.");
                        return;
                    }

                    // Parsed as an object keyed by the icon number as text, e.g. number 7 is
                    // looked up under the key "7".
                    JSONObject obj = new JSONObject(result.getIcons());

                    // The loop follows the numbers array, not the object keys; a number missing
                    // from the object throws and ends the whole run in the catch below.
                    for (int num: result.getNumbers()) {
                        log("Handle icon number " + num);

                        JSONObject def = obj.getJSONObject(String.valueOf(num));


                        // checking if a folder is ready
                        File iconDir = new File(this.getApplicationContext().getFilesDir(), "/switch_icons/" + num);

                        log("Check dir " + iconDir.getPath());
                        // mkdir results are not checked; the exists and isDirectory test below
                        // skips the number if creation failed.
                        if (!iconDir.exists()) {
                            log("Creating...");
                            iconDir.mkdir();
                        }

                        // download 'on' and 'off' icons into directory

                        if (iconDir.exists() && iconDir.isDirectory()) {
                            log("Good");

                            File onDir = new File(iconDir.getPath(), "/on");

                            log("Check dir " + onDir.getPath());
                            if (!onDir.exists()) {
                                log("Creating...");
                                onDir.mkdir();
                            }

                            if (onDir.exists() && onDir.isDirectory()) {
                                log("Good");

                                // Key "1" holds the on image and key "0" the off image, given as
                                // .svg paths that are swapped to .png before download, e.g. a path
                                // ending in a.svg becomes a.png.
                                log("Downloading image file " + def.getString("1").replace(".svg", ".png") + " ...");

                                downloadFile("https://m.server.example//" + def.getString("1").replace(".svg", ".png"), onDir.getPath() + "/icon.png");

                                log("Done");
                            }

                            File offDir = new File(iconDir.getPath(), "/off");

                            log("Check dir " + offDir.getPath());
                            if (!offDir.exists()) {
                                log("Creating...");
                                offDir.mkdir();
                            }

                            if (offDir.exists() && offDir.isDirectory()) {
                                log("Good");

                                log("Downloading image file " + def.getString("0").replace(".svg", ".png") + " ...");

                                downloadFile("https://m.server.example//" + def.getString("0").replace(".svg", ".png"), offDir.getPath() + "/icon.png");

                                log("Done");
                            }
                        }

                    }

                }
                else {
                    log("Failed");
                }
            }
            catch (Exception e) {
                // Any failure, from the call, a null body or JSON parsing, stops the run; icons
                // already written stay on disk.
                Log.d("", String.valueOf(e.getMessage()));
            }

        }
    }
}
