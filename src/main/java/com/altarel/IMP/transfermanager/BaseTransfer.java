package com.altarel.IMP.transfermanager;

import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.URL;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP transfer of a URL to or from a local destination, run on a DownloadManager thread. It
 * reports to its listener, and to the Transfer it serves, if any.
 */
public abstract class BaseTransfer implements Runnable {

    protected String transferId = "";
    protected Transfer transfer;
    protected URL streamUrl;
    protected String sourceUrl;
    protected URL destination;
    protected HashMap<String, String> headers = new HashMap<String, String>();
    protected TransferListener listener;
    protected int priority = 1;
    protected volatile float progress;
    protected long bytesDone;
    protected int lastResponseCode;

    private volatile int state = -1;
    private volatile boolean cancelled;
    private volatile boolean paused;
    private long totalSize = -1;
    private long resumePosition;

    public void setSourceUrl(URL url) {
        streamUrl = url;
        sourceUrl = url != null ? url.getSpec() : null;
    }

    public void setDestination(URL destination) {
        this.destination = destination;
    }

    public URL getDestinationUrl() {
        return destination;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setCallback(Transfer transfer) {
        this.transfer = transfer;
    }

    public void setListener(TransferListener listener) {
        this.listener = listener;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setResumePosition(long position) {
        resumePosition = position;
    }

    /** Bytes of the whole file that are on disk: the resume position plus this session's bytes. */
    public long getBytesDownloaded() {
        return resumePosition + bytesDone;
    }

    public float getProgress() {
        return progress;
    }

    public int getStatusCode() {
        return lastResponseCode;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /** Content length of the current response, -1 when unknown. */
    public long getTotalSize() {
        return totalSize;
    }

    /** 0 queued, 1 handed to a thread, 2 running, 3 finished. */
    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void start() {
        paused = false;
        setState(2);
    }

    /** Stops the transfer after the chunk in progress; the bytes written stay. */
    public void stop() {
        paused = true;
    }

    public void cancel() {
        cancelled = true;
    }

    public void finish() {
        setState(3);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isPaused() {
        return paused;
    }

    protected void addHeaders(HashMap<String, String> headers, URLConnection connection) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    protected String withTransferId(String message) {
        return "[" + transferId + "] " + message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + transferId + "] " + sourceUrl + " -> " + destination;
    }
}
