/*
 * Fetches images over HTTP or HTTPS for the image manager. probe builds a descriptor directly for
 * plain http and https URLs and asks the matching device for any other scheme. load then opens the
 * connection, follows at most one redirect, requires status 200, and decodes the body either into
 * the persistent cache or straight into a bitmap. The open connection and stream sit in shared
 * volatile fields guarded by lock. release, run from another thread, can close them and set
 * cancelled, after which load returns null at its next lock check.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.media.MediaTypes;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Internal image loader that loads thumbnails/images (low res versions) via HTTP protocol.
 */
class HttpImageFetcher extends ImageLoader
{
    /**
     * Stream and connection of the load in progress. They are set and cleared under lock, so
     * release always sees the current ones.
     */
    private volatile InputStream activeStream;
    private volatile HttpURLConnection connection;
    /**
     * Only release sets this, and nothing clears it, so once released this fetcher returns null
     * from every later load.
     */
    private volatile boolean cancelled;

    private final Object lock = new Object();

    @Override
    public ImageDescriptor probe(final URL url, final int w, final int h) throws IOException
    {
        final ImageDescriptor result;

        final String s = url.getScheme();

        // Web URLs need no device. The descriptor gets packed config 0 and no sampling, so the
        // body is decoded as served.
        if ("http".equals(s) || "https".equals(s))
        {
            result = new ImageDescriptor(url, 0, true);
        }
        else
        {
            // Any other scheme must belong to a known device, which builds the request for the
            // wanted size. When no device claims the URL, it is reported as not found.
            final Device device = DeviceManager.getInstance().findByUrl(url);
            if (device == null)
            {
                throw new FileNotFoundException(url.toString());
            }

            result = device.createImageRequest(url, w, h, true);
        }

        return result;
    }

    @Override
    public DecodedImage load(final ImageRequest request, final ImageDescriptor loader, final Context context) throws IOException
    {
        final DecodedImage result;

        final BitmapFactory.Options options = request.getDecodeOptions();

        final int packedConfig = loader.getPackedConfig();
        final URL url = loader.getUrl();

        // Device headers are looked up once before connecting, so the same map can be reused for a
        // redirect that keeps them.
        final Map<String, String> requestHeaders = this.getRequestHeaders(url);

        try
        {
            // Opening the connection under lock, right after the cancelled check, means release
            // either sees this connection or has already set cancelled.
            synchronized (this.lock)
            {
                if (this.cancelled)
                {
                    return null;
                }
                this.connection = (HttpURLConnection)url.openConnection();
            }

            this.applyRequestHeaders(this.connection, request, requestHeaders);
            this.connection.setDoOutput(false);
            this.connection.setAllowUserInteraction(false);
            // Caching is off, so each load reads fresh bytes from the server.
            this.connection.setUseCaches(false);
            this.connection.connect();

            int response = this.connection.getResponseCode();
            // Only 301, 302 and 303 are followed, and only for one hop. Cookies set by the
            // redirecting response and the device headers are forwarded only to the same host and
            // never from https to http. This covers redirects HttpURLConnection does not
            // follow itself, such as between http and https.
            final boolean redirect = (response != HttpURLConnection.HTTP_OK &&
                (response == HttpURLConnection.HTTP_MOVED_TEMP ||
                 response == HttpURLConnection.HTTP_MOVED_PERM ||
                 response == HttpURLConnection.HTTP_SEE_OTHER));

            if (redirect)
            {
                final String location = this.connection.getHeaderField("Location");
                final String cookies = this.connection.getHeaderField("Set-Cookie");
                // The Location value is parsed as an absolute URL. A null or relative value fails
                // to parse, and the failure reaches the caller as an IOException through the catch
                // below.
                final URL target = new URL(location);
                final java.net.URL from = this.connection.getURL();
                final java.net.URL to = new java.net.URL(location);
                final boolean trusted = from.getHost().equalsIgnoreCase(to.getHost()) &&
                    (!"https".equalsIgnoreCase(from.getProtocol()) || "https".equalsIgnoreCase(to.getProtocol()));

                synchronized (this.lock)
                {
                    // The first connection is closed before the second is opened. cancelled is
                    // checked again because release may have run during the first request.
                    this.connection.disconnect();
                    if (this.cancelled)
                    {
                        return null;
                    }
                    this.connection = (HttpURLConnection)target.openConnection();
                }
                this.applyRequestHeaders(this.connection, request,
                    trusted ? requestHeaders : new HashMap<String, String>());
                if (trusted)
                {
                    this.connection.setRequestProperty("Cookie", cookies);
                }

                // A second redirect is not followed: its 3xx status falls through to the error
                // below.
                response = this.connection.getResponseCode();
            }

            if (response != HttpURLConnection.HTTP_OK)
            {
                // The message names the original URL, not a redirect target.
                throw new ImageLoadingException("HTTP status: " + response + ", URL: " + url, response);
            }

            final InputStream stream = this.connection.getInputStream();
            synchronized (this.lock)
            {
                // Publishing the stream under lock lets release close it while decodeStream is
                // still reading.
                this.activeStream = stream;
            }

            result = this.decodeStream(request, stream, options, packedConfig);
        }
        catch (final Exception e)
        {
            // IOExceptions pass through unchanged. Any other failure, including runtime ones, is
            // wrapped, so callers only ever see IOException.
            if (e instanceof IOException)
            {
                throw (IOException)e;
            }
            else
            {
                throw new IOException(e);
            }
        }
        finally
        {
            // Runs on success, failure and the cancelled early returns alike. It closes the stream
            // before disconnecting, then clears both fields so that a later release finds nothing
            // left over.
            synchronized (this.lock)
            {
                if (this.activeStream != null)
                {
                    try
                    {
                        this.activeStream.close();
                    }
                    catch (final IOException e)
                    {
                        // ignored
                    }
                }
                if (this.connection != null)
                {
                    this.connection.disconnect();
                }
                this.activeStream = null;
                this.connection = null;
            }
        }

        return result;
    }

    private Map<String, String> getRequestHeaders(final URL url)
    {
        // Falls back to an empty map when no device claims the URL, so applyRequestHeaders can
        // always iterate it.
        Map<String, String> requestHeaders;

        final Device device = DeviceManager.getInstance().findByUrl(url);
        if (device != null)
        {
            requestHeaders = device.getRequestHeaders(url);
        }
        else
        {
            requestHeaders = new HashMap<String, String>();
        }

        return requestHeaders;
    }

    protected void applyRequestHeaders(final HttpURLConnection conn, final ImageRequest request,
        final Map<String, String> headers)
    {
        // The retry delay serves as both connect and read timeout, in milliseconds as
        // HttpURLConnection expects.
        final int timeout = request.getRetryDelay();
        conn.setReadTimeout(timeout);
        conn.setConnectTimeout(timeout);

        conn.setRequestProperty("User-Agent", IMPUtil.getUserAgent());
        // Identity encoding asks the server for uncompressed bytes, which go to the decoder as
        // they arrive.
        conn.setRequestProperty("Accept-Encoding", "identity");

        // Device headers are set after the defaults, so a device header with the same name
        // replaces User-Agent or Accept-Encoding.
        for (final String s : headers.keySet())
        {
            conn.setRequestProperty(s, headers.get(s));
        }
    }

    private DecodedImage decodeStream(final ImageRequest request, final  InputStream stream,
        final BitmapFactory.Options options, final int packedConfig) throws IOException
    {
        final DecodedImage image;

        // Under the memory policy, the body is written into the persistent cache under the
        // request's cache key, and the cache returns the decoded image. Otherwise the body is
        // decoded here without caching.
        if (request.getPolicy().isUseMemory())
        {
            final String cacheKey = request.getCacheKey();
            final ImageCache blobStore = request.getPersistentCache();

            final String mimeType = MediaTypes.extensionForMimeType(this.connection.getHeaderField("Content-Type"));
            // The extension comes from the Content-Type header. When MediaTypes has no extension
            // for that type, the URL's own extension is used.
            final String extension = (mimeType == null ? request.getUrl().getExtension() : mimeType);
            image = blobStore.putStream(cacheKey, this.activeStream, extension, packedConfig, 1, 1, options);
        }
        else
        {
            // Reads from activeStream, the same stream load published. A null bitmap means the
            // body could not be decoded.
            final Bitmap bitmap = BitmapFactory.decodeStream(this.activeStream, null, options);
            if (bitmap == null)
            {
                throw new IOException("corrupted image: " + request.getUrl());
            }

            // Network images are given orientation 1 (no transform), marked full size, and carry
            // the packed config as their bitmap id.
            image = new DecodedImage(bitmap, 1, true, packedConfig);
        }

        return image;
    }

    @Override
    public void release()
    {
        // Holds lock, so it either sees the connection and stream that load opened, or load sees
        // cancelled before opening them. Close failures are ignored; load's finally block clears
        // the fields.
        synchronized (this.lock)
        {
            this.cancelled = true;
            if (this.activeStream != null)
            {
                try
                {
                    this.activeStream.close();
                }
                catch (final Exception e)
                {
                    // Ignored
                }
            }
            if (this.connection != null)
            {
                try
                {
                    this.connection.disconnect();
                }
                catch (final Exception e)
                {
                    // Ignored
                }
            }
        }
    }

    @Override
    public boolean isRemote()
    {
        return true;
    }
}
