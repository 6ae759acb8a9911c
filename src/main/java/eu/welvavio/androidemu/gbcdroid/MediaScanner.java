/*
 * Requests a media scan of a file over a MediaScannerConnection that starts connecting when the
 * object is built. If scanFile runs before the connection is up, the path and MIME type are
 * stored, and onMediaScannerConnected scans them later. Only the latest pending request is kept.
 * The connection is closed when a scan reports completion.
 */
package eu.welvavio.androidemu.gbcdroid;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient{

    private MediaScannerConnection conn;
    private String filePath;
    private String mimeType;

    public MediaScanner(Context context) {
        conn = new MediaScannerConnection(context, this);
        conn.connect();
    }

    /**
     * Clears the pending values after use, so a reconnect does not scan the same file again.
     */
    public void onMediaScannerConnected() {
        if (filePath != null) {
            conn.scanFile(filePath, mimeType);
        }
        filePath = null;
        mimeType = null;
    }

    public void onScanCompleted(String path, Uri uri) {
        conn.disconnect();
    }

    public void scanFile(String path, String mimeType) {
        if (conn.isConnected()) {
            conn.scanFile(path, mimeType);
        } else {
            //not connected. Store the path temporarily until it is connected
            filePath = path;
            this.mimeType = mimeType;
        }
    }
}
