/*
 * Exposes one Cordova action, capturePicture, which takes a photo with the device's camera app and
 * answers JavaScript with the picture as Base64-encoded JPEG text. execute keeps the callback in a
 * field. It then either asks for the CAMERA permission or launches the capture intent at once. The
 * permission result and the activity result both reply through that stored callback, so each
 * call's reply goes to the most recent callback.
 */
package de.rennevio.cordova.plugin.CameraCapture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;

public class CameraCapture extends CordovaPlugin {

    public CallbackContext callbackContext;
    /**
     * Request code for the permission prompt; onRequestPermissionResult does not compare it and
     * handles every result the same way.
     */
    public static final int CAMERA = 10;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        switch (action) {
            case "capturePicture": {
                if (!PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
                    // The picture is taken in onRequestPermissionResult once the permission is granted.
                    PermissionHelper.requestPermission(this, CAMERA, Manifest.permission.CAMERA);
                } else {
                    capturePicture();
                }
                // True is returned even while the permission prompt is open, because the reply is
                // sent later through the stored callback.
                return true;
            }
        }
        // Cordova reports an invalid action to JavaScript when execute returns false.
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the prompt is dismissed, counts as a denial; only
        // the first entry matters because one permission is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            capturePicture();
        } else {
            callbackContext.error("permission denied");
        }
    }

    private static final int REQUEST_TAKE_PHOTO = 1;

    private void capturePicture() {
        PackageManager pm = cordova.getActivity().getPackageManager();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Skips the launch when no activity can handle the intent and answers an error.
        if (takePictureIntent.resolveActivity(pm) != null) {
            cordova.startActivityForResult(this, takePictureIntent,REQUEST_TAKE_PHOTO);
        } else {
            callbackContext.error("no camera app");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled capture answers an error; another request code sends no result back.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Without an EXTRA_OUTPUT target, the camera app returns only a small thumbnail Bitmap
            // in the "data" extra.
            Bitmap bmp = (Bitmap) intent.getExtras().get("data");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 50 on the 0–100 JPEG scale trades detail for a shorter Base64 string.
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] byteArrayImage = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks into the output, so the receiver must tolerate
            // newlines.
            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
            if (encodedImage != null) {
                callbackContext.success(encodedImage);
            }else {
                callbackContext.error("encoding error");
            }
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            callbackContext.error("cancelled");
        }
    }

}
