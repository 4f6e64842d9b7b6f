/*
 * Exposes the Cordova action addImageToPhotoLib, which decodes a Base64 image and writes it as PNG
 * or JPEG into an album folder under the shared Pictures directory. It then asks the media scanner
 * to index the new file. execute keeps the arguments and callback in fields so that
 * onRequestPermissionResult can resume the save once write access is granted. Both the album
 * folder and the final file must resolve inside Pictures, and a file name already taken gets a
 * numeric suffix. Success returns the new file's absolute path; failures return a message string
 * or a numeric code.
 */
package de.rennevio.cordova.plugin.SaveImageToPhotoLibrary;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveImageToPhotoLibrary extends CordovaPlugin {

    private static final String TAG = "SaveImageToPhotoLibrary";

    /**
     * 10, 20 and 30 are numeric error results sent to JavaScript; SAVE_TO_LIB is instead the
     * request code for the permission prompt.
     */
    public static final int ERROR_PARSING_JSON = 10;
    public static final int SAVE_TO_LIB = 0;
    public static final int COULDNT_FIND_FILE = 30;
    public static final int PERMISSION_DENIED_ERROR = 20;
    /**
     * Held so a save delayed by the permission prompt can run later with the original arguments.
     */
    private JSONArray args;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        this.args = args;
        // The base implementation is consulted first; only when it declines is the action matched
        // here.
        boolean result = super.execute(action, args, callbackContext);
        if (!result) {
            if (action.equals("addImageToPhotoLib")) {
                // True is reported even when the save waits on the permission prompt, since the
                // reply comes later.
                result = true;
                if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionHelper.requestPermission(this, SAVE_TO_LIB, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    addImageToPhotoLib(args, callbackContext);
                }
            } else {
                result = false;
            }
        }
        return result;
    }
    //--------------------------------------------------------------------------
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denied entry is enough to answer with error code 20 and skip the save.
        for (int r : grantResults) {
            // Denial takes precedence
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }

        // Only the SAVE_TO_LIB request resumes the stored save; other request codes do nothing.
        switch(requestCode) {
            case SAVE_TO_LIB:
                addImageToPhotoLib(args, callbackContext);
                break;
        }
    }

    //--------------------------------------------------------------------------
    // LOCAL METHODS
    //--------------------------------------------------------------------------
    private void addImageToPhotoLib(JSONArray args, CallbackContext callbackContext){
        String strFormat = null;
        String base64String = null;
        String strPhotoAlbumName = null;
        FileOutputStream fOut = null;

        try{
            // The first argument must be an object with string keys format, base64String and
            // photoAlbumName; a missing key throws JSONException, answered with code 10.
            JSONObject jsn = args.getJSONObject(0);
            strFormat = jsn.getString("format");
            base64String = jsn.getString("base64String");
            strPhotoAlbumName = jsn.getString("photoAlbumName");
            if(strFormat != null && base64String != null && strPhotoAlbumName != null) {
                byte[] imageAsBytes = Base64.decode(base64String, Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not a decodable image.
                Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                if (bm == null) {
                    callbackContext.error("invalid base64String");
                    return;
                }
                // Seconds since the epoch; a second save in the same second to the same album gets
                // a counter after it.
                long ts = System.currentTimeMillis() / 1000L;
                // Only the exact lowercase strings "png" and "jpeg" pass, and this check runs
                // before any folder is created.
                if (!strFormat.equals("png") && !strFormat.equals("jpeg")) {
                    callbackContext.error("invalid format");
                    return;
                }
                String strPicturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                File picturesDir = new File(strPicturesDir);
                // The album name becomes a path below Pictures. For example, "Trips" gives
                // Pictures/Trips, while "../Other" canonicalizes outside Pictures and is rejected.
                File albumFileDir = new File(String.format(strPicturesDir + "/%s", strPhotoAlbumName));
                if (!isInsideDir(picturesDir, albumFileDir)) {
                    callbackContext.error("invalid photoAlbumName");
                    return;
                }
                if (!albumFileDir.exists()) {
                    // If creation fails, opening the stream below throws FileNotFoundException,
                    // answered with code 30.
                    albumFileDir.mkdirs();
                }
                String strFileDir = albumFileDir.getAbsolutePath();
                // With album "Trips", ts 123 and format jpeg, the name is Trips_123.jpeg; if that
                // exists, the loop tries Trips_123_1.jpeg, then Trips_123_2.jpeg, and so on.
                String fileName = String.format("%s_%d.%s", strPhotoAlbumName, ts, strFormat);
                File file = new File(strFileDir, fileName);
                for (int n = 1; file.exists(); n++) {
                    fileName = String.format("%s_%d_%d.%s", strPhotoAlbumName, ts, n, strFormat);
                    file = new File(strFileDir, fileName);
                }
                // The file name repeats the album name, so the final file is checked against
                // Pictures again.
                if (!isInsideDir(picturesDir, file)) {
                    callbackContext.error("invalid photoAlbumName");
                    return;
                }
                // From here on, the finally block closes the stream on every exit path.
                fOut = new FileOutputStream(file);
                if (strFormat.equals("png")) {
                    // PNG is lossless and ignores the quality argument; JPEG uses the highest
                    // quality, 100.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                } else if (strFormat.equals("jpeg")){
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                }else {
                    callbackContext.error("invalid format");
                    return;
                }
                String strAbsPath =   String.format("%s/%s",strFileDir,fileName);
                String strMimeType = String.format("image/%s",strFormat);
                // The scan runs asynchronously on its own connection; success is sent without
                // waiting for it.
                new MyMediaScannerConnectionClient(cordova.getActivity().getApplicationContext(), strAbsPath, strMimeType);
                callbackContext.success(file.getAbsolutePath());
            }
        } catch (JSONException je) {
            je.printStackTrace();
            callbackContext.error(ERROR_PARSING_JSON);
        } catch (IllegalArgumentException iae) {
            // Thrown by Base64.decode for text that is not Base64.
            callbackContext.error("invalid base64String");
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            callbackContext.error(COULDNT_FIND_FILE);
        } catch (IOException ioe) {
            // This also covers getCanonicalPath failures inside isInsideDir.
            ioe.printStackTrace();
            callbackContext.error(COULDNT_FIND_FILE);
        }finally {
            if(fOut != null){
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." and symbolic links, so a path cannot escape the base by
     * traversal. Adding the separator keeps a sibling such as /x/Pictures2 from matching base
     * /x/Pictures. The base itself also counts as inside.
     */
    private static boolean isInsideDir(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
}
