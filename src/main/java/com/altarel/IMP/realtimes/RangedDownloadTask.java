/*
 * Downloads a file through FileDownload and can ask the server for only the leading bytes of the
 * source. It holds off starting while the device has no network connection.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.transfermanager.FileDownload;
import com.altarel.util.Logger;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.URL;

public class RangedDownloadTask extends FileDownload {
    public RangedDownloadTask(URL srcUrl, URL dstUrl) {
        super(srcUrl, dstUrl);
    }

    public RangedDownloadTask(URL srcUrl, URL dstUrl, long range) {
        super(srcUrl, dstUrl);

        // The Range end is inclusive, so a range of 1024 sends bytes=0-1023, which is exactly 1024
        // bytes.
        addHeader("Range", "bytes=0-" + (range-1));
    }

    @Override
    public boolean canStart() {
        boolean canStart = NetworkMonitor.getInstance().isConnected();
        if (!canStart) {
            Logger.logVerbose("RP-Transfer", "download waiting for network");
        }
        return canStart;
    }
}
