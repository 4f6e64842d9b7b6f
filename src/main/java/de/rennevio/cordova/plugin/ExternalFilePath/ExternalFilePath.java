/*
 * Exposes one Cordova action, requestExternalPaths, which reports an app-specific directory on
 * external storage as a file URL, preferring a secondary volume such as an SD card. The lookup
 * runs on Cordova's thread pool. It answers with a JSON object whose single key,
 * externalSDCardApplicationStorageDirectory, holds the URL, or an empty string when the lookup
 * throws.
 */
package de.rennevio.cordova.plugin.ExternalFilePath;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalFilePath extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("requestExternalPaths")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        callbackContext.success(requestExternalPaths());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
        return false;
    }

    private JSONObject requestExternalPaths() throws JSONException {
        Context context = cordova.getActivity();
        File externalFilesPath;
        JSONObject r = new JSONObject();
        try {
            // Parent of the primary app files directory; if external storage is unavailable,
            // getExternalFilesDir gives null and the resulting exception is answered with an empty
            // string below.
            externalFilesPath = context.getExternalFilesDir(null).getParentFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The first non-null entry whose parent differs from the primary one wins. For
                // example, entries [primary, null, card] give card's parent. When no other volume
                // exists, the primary parent stays.
                for (File f : context.getExternalFilesDirs(null)) {
                    if (f == null)
                        continue;
                    if (f.getParentFile().compareTo(externalFilesPath) == 0)
                        continue;
                    externalFilesPath = f.getParentFile();
                    break;
                }
            }
            r.put("externalSDCardApplicationStorageDirectory", toDirUrl(externalFilesPath));
        } catch (Exception e) {
            r.put("externalSDCardApplicationStorageDirectory", "");
        }
        return r;
    }

    private static String toDirUrl(File f) {
        // The trailing slash marks the URL as a directory, so callers can append file names
        // directly.
        return Uri.fromFile(f).toString() + "/";
    }

}
