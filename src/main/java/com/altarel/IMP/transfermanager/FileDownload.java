/*
 * Copies an HTTP resource into a local file, resuming at offset by seeking the file and sending a
 * Range header. run opens the connection and follows one 301, 302 or 303 redirect. It then streams
 * the body in 16 KiB chunks, updating progress and the transfer's resume offset, and stops early
 * on cancel or pause. Every exit from run removes the download from the manager before telling the
 * listener of completion or failure. The finally block closes the file, the stream and the
 * connection.
 */
package com.altarel.IMP.transfermanager;

import android.util.Base64;
import android.util.Log;

import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Downloads a file from a url to a local destination. 
 */
public class FileDownload extends Download {
	
	/**
	 * run sets input and connection, and its finally block closes them.
	 */
	InputStream input = null;
	OutputStream output = null;
	HttpURLConnection connection = null;

	public FileDownload(URL sourceUrl, URL destination) {
		super();

		this.setSourceUrl(sourceUrl);
		this.setDestination(destination);
	}

	protected FileDownload() {
	}

    @Override
	public void start() {
        super.start();
	}

    @Override
	public void stop() {
        super.stop();
	}

    @Override
	public void enqueue() {
		manager.enqueue(this);
	}

    @Override
    public void run() {
		// This local shadows the output field; the finally block closes this local.
		RandomAccessFile output = null;
		try {
			String filePath = destination.getPath();
			output = new RandomAccessFile(filePath, "rw");
			// Writing starts at offset, so a resumed download appends after the bytes already on
			// disk.
			output.seek(offset);
			
			long read = offset;
			byte[] data = new byte[1024 * 16];
			int count;

			String url = this.sourceUrl.toString();

			connection = (HttpURLConnection) new URL(url).openConnection();
            addHeaders(headers, connection);
			connection.connect();

			int status = connection.getResponseCode();
			boolean redirect = false;

			// normally, 3xx is redirect
			if (status != HttpURLConnection.HTTP_OK) {
				// Only 301, 302 and 303 count as redirects. Other non-200 codes fall through to
				// the error log below.
				if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM
						|| status == HttpURLConnection.HTTP_SEE_OTHER) {
					redirect = true;
				}
			}

			if (redirect) {

				// get redirect url from "Location" header field
				String newUrl = connection.getHeaderField("Location");

				// get the cookie if needed
				String cookies = connection.getHeaderField("Set-Cookie");

				// open the new connection again
				connection.disconnect();
				// Only one redirect is followed; a second redirect response is treated as an
				// ordinary non-200 status.
				connection = (HttpURLConnection) new URL(newUrl).openConnection();
                // addHeaders runs again, so the new request also carries the Range header.
                addHeaders(headers, connection);
				connection.setRequestProperty("Cookie", cookies);
				// getResponseCode sends the request itself, so no connect call is needed here.
				status = connection.getResponseCode();

			}
						
			if (status != HttpURLConnection.HTTP_OK) {
                String rtaUrl = "rta://RTACloud/" +
                        Base64.encodeToString(((sourceUrl != null && sourceUrl.toString() != null) ?
                                sourceUrl.toString() : "(null url)").getBytes(), 0);
                Log.e("RP-Transfer", "Url: " + rtaUrl + " code: " + status + " msg: " + connection.getResponseMessage());
			}

			// Kept before reading, since an error status makes getInputStream throw.
			lastResponseCode = status;
			// getContentLength gives -1 when the server sends no length, and the loop then reports
			// progress as 1.0.
			int total = connection.getContentLength();
			setTotalSize(total);

			if (offset > 0 && status == HttpURLConnection.HTTP_OK) {
				// The range was not honoured and the full body follows, so write from the start.
				output.setLength(0);
				output.seek(0);
				read = 0;
			}
			// start is the position the body begins at: offset for a 206 range reply, or 0 after a
			// restart.
			long start = read;
			
			input = connection.getInputStream();

			// The flags are checked after each read, so cancel or pause takes effect within one
			// chunk. A chunk already read when the flag changes is not written.
			while ((count = input.read(data)) != -1 && !isCancelled() && !isPaused() ) {
				notifyProgress();
				output.write(data, 0, count);
				read += count;	
				bytesDone += count;
				if(transfer!=null){
					// Stores the absolute file position, so a later resume can use it as the Range
					// start.
					transfer.setResumeOffset(read);
				}
				
				if (total > 0) {
					// With start 1000 and a total of 4000, reading 2000 bytes gives (1000 + 2000)
					// / (1000 + 4000) = 0.6.
					progress = (float) read / (float) (start + getTotalSize());
				} else {
					progress = 1.0f;
				}

			}
			
			// Cancel and pause both reach the listener as a failure with a "canceled" exception.
			if( isCancelled() || isPaused() ){
				
				try{
					output.close();
					
				} catch(Exception e){
				}
				
				try {
					input.close();
				}catch (Exception e) {
				}
				
				manager.remove(this);
				
				if(listener!=null){
					listener.onTransferFailed(this, new Exception("canceled"));			
				}
				return;
				
			}
			
			// Read again after the body, so the check below uses the final status. 200 and 206
			// pass, while other codes above 200 fail with a null exception.
			lastResponseCode = connection.getResponseCode(); 
			String lastResponseMessage = connection.getResponseMessage();

			Logger.logDebug("RP-Transfer", withTransferId("downloaded " + read + " bytes"));
			
			output.close();
			input.close();
		
			if (lastResponseCode > HttpURLConnection.HTTP_OK && lastResponseCode != HttpURLConnection.HTTP_PARTIAL) {

				Logger.logDebug("RP-Transfer", withTransferId("FileDownload response code = " + lastResponseCode));
				Logger.logDebug("RP-Transfer", withTransferId("Download response message = " + lastResponseMessage));

				manager.remove(this);
				
				if(listener!=null){
					listener.onTransferFailed(this, null );
					
					
				}
				
				return;
			}

			manager.remove(this);

			if(listener!=null)
				listener.onTransferComplete(this);

		} catch (Exception e) {
			Logger.logErrorQuietly("RP-Transfer", withTransferId("FileDownload error: "), e);

			manager.remove(this);
			
			// The listener call is guarded so an exception it throws does not escape run.
			if(listener!=null){
				try{
					listener.onTransferFailed(this, e );
				}catch(Exception e1){			
				}
				
			}
		} finally {
			try {

				// Closing again after the explicit closes above is harmless, because closing an
				// already closed Closeable has no effect.
				if (output != null) {
					output.close();
				}

				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

    @Override
    protected void addHeaders(HashMap<String, String> headers, URLConnection connection) {
        super.addHeaders(headers, connection);

        // Only resumed downloads send a Range. Offset 1000 gives bytes=1000-, which requests
        // everything from that byte on.
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
    }

	/**
	 * Called before each chunk is written. Listener exceptions are swallowed so that progress
	 * reporting cannot break the download.
	 */
	private void notifyProgress() {
		
		if (listener != null && !isCancelled()) {
			try{
				listener.onTransferProgress( this );
			} catch(Exception e) {
			}
		}
	}
}
