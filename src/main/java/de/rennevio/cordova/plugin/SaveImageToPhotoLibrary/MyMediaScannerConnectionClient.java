/*
 * Asks the system media scanner to index one file so gallery apps can list it. The constructor
 * stores the path and MIME type and connects. The connected callback starts the scan, and the
 * completion callback disconnects.
 */
package de.rennevio.cordova.plugin.SaveImageToPhotoLibrary;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection _con;
    private String                 _fileName;
    private String                 _mimeType;

    public MyMediaScannerConnectionClient(Context context, String fileName, String mimeType) {
        _fileName = fileName;
        _mimeType = mimeType;
        // The connection is built with this object as its client, so both callbacks below arrive
        // here.
        _con      = new MediaScannerConnection(context, this);
        _con.connect();
    }

    /*! @brief MediaScannerConnectionClientの通知 */
    public void onMediaScannerConnected() {
        // Scanning waits for this callback because the connection must be established first.
        _con.scanFile(_fileName, _mimeType);
    }

    /*! @brief MediaScannerConnectionClientの通知 */
    public void onScanCompleted(String path, Uri uri) {
        _con.disconnect();
    }

}
