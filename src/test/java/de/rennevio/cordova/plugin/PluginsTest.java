/*
 * Drives the three plugins end to end under Robolectric. HostActivity swaps Cordova's plugin list
 * for the entries parsed from plugin.xml, and startApp boots it and gets the bridge secret by
 * sending the gap_init prompt. Each test then calls exec through the exposed bridge as cordova.js
 * does: a non-null return is an answer given at once, while null means the answer is queued and
 * later() pumps the main looper to collect it. Permission dialogs and the camera app are simulated
 * with Robolectric shadows, and the static volumes field fakes storage layouts, so startApp resets
 * it before each test.
 */
package de.rennevio.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

/** Runs the three plugins inside a Cordova app, registered from plugin.xml and called as cordova.js calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /** The app: its plugins are the ones plugin.xml declares. */
    public static class HostActivity extends CordovaActivity {
        /** Stand-in for the device's storage volumes; null keeps Robolectric's single one. */
        static File[] volumes;

        @Override
        protected void loadConfig() {
            // The base config is loaded first so launchUrl and preferences stay set; only the
            // plugin list is then replaced.
            super.loadConfig();
            try {
                XmlPullParser xml = Xml.newPullParser();
                // Read from the working directory, so the tests must run from the folder that
                // holds plugin.xml.
                xml.setInput(new FileReader("plugin.xml"));
                ConfigXmlParser parser = new ConfigXmlParser();
                parser.parse(xml);
                // Only entries that ConfigXmlParser recognizes in plugin.xml become plugins, so a
                // service missing there makes exec answer with a failure rather than reach the
                // plugin.
                pluginEntries = parser.getPluginEntries();
            } catch (Exception e) {
                // Wrapped so that a missing or malformed plugin.xml fails activity setup instead
                // of running with no plugins.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // CordovaActivity's loadUrl builds the WebView and bridge on its first call, and
            // startApp looks that WebView up right after setup.
            loadUrl(launchUrl);
        }

        @Override
        public File[] getExternalFilesDirs(String type) {
            // When set, every volume request answers the fake array, including null entries that
            // stand for unmounted storage.
            return volumes == null ? super.getExternalFilesDirs(type) : volumes;
        }

        @Override
        public File getExternalFilesDir(String type) {
            // Takes the first fake volume, so a set array must have at least one entry; {null}
            // makes the primary volume absent too.
            return volumes == null ? super.getExternalFilesDir(type) : volumes[0];
        }
    }

    private HostActivity activity;
    private ExposedJsApi js;
    /**
     * Bridge secret from the gap_init prompt; exec and retrieveJsMessages both need it.
     */
    private int secret;

    @Before
    public void startApp() {
        // Static, so it is cleared here before the activity is built, or a layout from an earlier
        // test would leak in.
        HostActivity.volumes = null;
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        WebView wv = activity.findViewById(100);
        js = (ExposedJsApi) shadowOf(wv).getJavascriptInterface("_cordovaNative");
        // The no-op receiver only lets the prompt result hold the string the chrome client
        // confirms.
        JsPromptResult r = new JsPromptResult(x -> { });
        // The answer to the gap_init prompt is the bridge secret as a decimal string, parsed on
        // the next line.
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "file:///android_asset/www/index.html", "", "gap_init:0", r);
        secret = Integer.parseInt(r.getStringResult());
    }

    /**
     * Every call uses callback id cb1, which the answer checks and text() rely on to find the
     * payload.
     */
    private String call(String service, String action, String args) throws Exception {
        return js.exec(secret, service, action, "cb1", args);
    }

    /** The next answer sent later, or null when none comes. */
    private String later() throws Exception {
        // Up to 50 polls with 20 ms sleeps, roughly one second, before giving up with null.
        for (int i = 0; i < 50; i++) {
            // Idling runs callbacks the plugin posted to the main thread; sleeping alone would not
            // deliver them.
            ShadowLooper.idleMainLooper();
            String m = js.retrieveJsMessages(secret, false);
            if (m != null && !m.isEmpty()) {
                return m;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static String text(String answer) {
        // Skips past " cb1 s", six characters, so only the string payload after the callback id
        // and type mark remains.
        return answer.substring(answer.indexOf(" cb1 s") + 6);
    }

    /** Answers the pending permission dialog as Android does. */
    private void answerPermission(String permission, boolean grant) {
        // The permission request shows up as a started activity for result; the assertion checks
        // it asks for this permission first.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(permission, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        if (grant) {
            // Granted on the shadow before the result is delivered, so a permission check the
            // plugin makes while handling it already sees the grant.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    private static String pngBase64(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap, so the image content does not matter; only its size is checked after a
        // round trip.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the string free of line breaks, so it fits in one JSON value.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private Intent cameraApp() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents only resolve to activities whose filter includes the default category,
        // so without it no camera app would be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera apps return their thumbnail under the "data" extra; 40 by 30 lets the test check
        // that the size survives.
        return new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void capturePictureAnswersTheThumbnailAsBase64Jpeg() throws Exception {
        Intent data = cameraApp();
        // Null means exec queued no immediate answer; the result arrives only after the camera
        // activity returns.
        assertNull(call("CameraCapture", "capturePicture", "[]"));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        String answer = later();
        assertTrue(answer, answer.contains("S01 cb1 s"));
        byte[] jpeg = Base64.decode(text(answer), Base64.DEFAULT);
        // A JPEG starts with the bytes FF D8, so the thumbnail was re-encoded as JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, thumbnail.getWidth());
        assertEquals(30, thumbnail.getHeight());
    }

    @Test
    public void capturePictureAsksForCameraThenCapturesOrAnswersDenialAndCancel() throws Exception {
        // No camera permission has been granted yet, so the plugin must ask before starting any
        // capture.
        assertNull(call("CameraCapture", "capturePicture", "[]"));
        answerPermission(Manifest.permission.CAMERA, false);
        assertTrue(later().contains("F09 cb1 spermission denied"));
        // After a denial no capture intent may have been started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        cameraApp();
        // cameraApp grants the camera, so it is denied again here to force a second permission
        // request.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertNull(call("CameraCapture", "capturePicture", "[]"));
        answerPermission(Manifest.permission.CAMERA, true);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, new Intent());
        assertTrue(later().contains("F09 cb1 scancelled"));
    }

    private String externalPath() throws Exception {
        // The thread pool may answer before exec returns, then exec carries the answer.
        String answer = call("ExternalFilePath", "requestExternalPaths", "[]");
        if (answer == null) {
            answer = later();
        }
        assertTrue(answer, answer.contains("S01 cb1 {"));
        // The success payload is a JSON object, so parsing starts at the first brace.
        return new JSONObject(answer.substring(answer.indexOf('{')))
                .getString("externalSDCardApplicationStorageDirectory");
    }

    @Test
    public void requestExternalPathsAnswersTheAppFolderOnExternalStorage() throws Exception {
        // The expected answer is the parent of the app's files folder as a file URI ending in a
        // slash.
        File folder = activity.getExternalFilesDir(null).getParentFile();
        assertEquals(Uri.fromFile(folder) + "/", externalPath());
    }

    @Test
    public void requestExternalPathsPrefersTheSdCardAndAnswersEmptyWithoutStorage() throws Exception {
        File primary = activity.getExternalFilesDir(null);
        File sdCard = new File(activity.getCacheDir(), "sdcard/Android/data/app/files");
        // A null entry stands for an unmounted volume between the primary one and the SD card; the
        // answer must name the SD card entry's parent.
        HostActivity.volumes = new File[] {primary, null, sdCard};
        assertEquals(Uri.fromFile(sdCard.getParentFile()) + "/", externalPath());

        // With only a null volume there is no storage, and the answer is an empty string.
        HostActivity.volumes = new File[] {null};
        assertEquals("", externalPath());
    }

    private static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private String save(String format, String base64, String album) throws Exception {
        JSONObject arg = new JSONObject().put("format", format).put("photoAlbumName", album);
        // Leaving the key out, rather than putting null, lets a test send a request with no image.
        if (base64 != null) {
            arg.put("base64String", base64);
        }
        return call("SaveImageToPhotoLibrary", "addImageToPhotoLib", "[" + arg + "]");
    }

    @Test
    public void addImageToPhotoLibWritesPngAndJpegIntoTheAlbum() throws Exception {
        // With the permission already granted, exec answers at once, so save returns the answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String image = pngBase64(24, 16);
        for (String format : new String[] {"png", "jpeg"}) {
            long before = System.currentTimeMillis() / 1000L;
            String answer = save(format, image, "Trip");
            // Each file must be named Album_<unix seconds>.<format> inside Pictures/<album>; for
            // example Trip_1000.png taken when before is 1000 passes.
            Matcher m = Pattern.compile(Pattern.quote(pictures() + "/Trip/Trip_") + "(\\d+)\\." + format).matcher(text(answer));
            assertTrue(answer, answer.contains("S01 cb1 s") && m.matches());
            long seconds = Long.parseLong(m.group(1));
            assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000L);
            // Decoding the saved file proves both formats hold a readable image of the original 24
            // by 16 size.
            Bitmap saved = BitmapFactory.decodeFile(text(answer));
            assertEquals(24, saved.getWidth());
            assertEquals(16, saved.getHeight());
        }
    }

    @Test
    public void addImageToPhotoLibAsksForStorageAndSavesOnlyWhenGranted() throws Exception {
        String image = pngBase64(8, 8);
        // Without the permission, exec returns null and the request waits for the dialog's answer.
        assertNull(save("png", image, "Asked"));
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertTrue(later().contains("F09 cb1 n20"));
        // A denied request must not even create the album folder.
        assertFalse(new File(pictures(), "Asked").exists());

        assertNull(save("png", image, "Asked"));
        answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        String answer = later();
        assertTrue(answer, answer.contains("S01 cb1 s" + pictures() + "/Asked/Asked_"));
    }

    @Test
    public void addImageToPhotoLibRejectsBadArguments() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String image = pngBase64(8, 8);
        // These checks end with the failure at the end of exec's own return, so they are refused
        // without a permission dialog.
        assertTrue(save("gif", image, "Trip").endsWith("F09 cb1 sinvalid format"));
        assertTrue(save("png", image, "../x").endsWith("F09 cb1 sinvalid photoAlbumName"));
        // The "../x" name must not create a folder beside Pictures.
        assertFalse(new File(pictures().getParentFile(), "x").exists());
        // A missing base64String is answered with a numeric failure payload instead of a message.
        assertTrue(save("png", null, "Trip").endsWith("F09 cb1 n10"));
    }

    @Test
    public void unknownActionsAreRefused() throws Exception {
        for (String service : new String[] {"CameraCapture", "ExternalFilePath", "SaveImageToPhotoLibrary"}) {
            // Each service must refuse an action it does not know with the bridge's invalid action
            // failure, answered at once.
            assertTrue(service, call(service, "nothing", "[]").endsWith("F07 cb1 sInvalid action"));
        }
    }
}
