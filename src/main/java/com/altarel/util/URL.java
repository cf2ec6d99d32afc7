package com.altarel.util;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Proxy;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Simplified URL that suppports some non standard schemes
 */
public final class URL
    implements Serializable
{
    private static final long serialVersionUID = 0L;

	private String m_spec;
	private String m_scheme = "";
	private String m_host;
	/**
	 * Stays -1 when no port is given or the port text is not a number.
	 */
	private int m_port = -1;
	private String m_path = "";
	private String m_query = "";
	/**
	 * Offset just past the '#' in m_spec, or -1 when there is no non-empty fragment.
	 */
	private int m_fragmentIndex = -1;

	public URL(String spec)
	{
		m_spec = spec;
		parse(spec);
	}

    public URL(final File file) {

        final String filepath = file.getAbsolutePath();

        final int length = filepath.length();

        /*
         * Replace file://<path> with file://localhost<path> (☞ಠ_ಠ)☞
         */

        final StringBuilder url = new StringBuilder(7 + 10 + length);

        url.append("file://localhost").append(filepath);

        m_spec   = url.toString();
        m_scheme = "file";
        m_host   = "localhost";
        m_path   = filepath;
    }

	public URL(String scheme, String host, String path)
	{
		this(scheme, host, -1, path, null, null);
	}

    public static URL forFile(final File file) {

        return new URL(file);
    }

    public static URL forPath(final String path) {

        final StringBuilder url = new StringBuilder(7 + 10 + path.length());

        url.append("file://localhost");

        if (path.length() > 0 && path.charAt(0) == '/') {

            url.append(path);
        }
        else {

            url.append('/')
               .append(path);
        }

        return new URL(url.toString());
    }

    public static URL forResourceId(final int resourceId) {

        /*
         *  Creates a 'res' scheme URL:
         *
         *      res://localhost/rid/2147483647
         */
        final StringBuilder url = new StringBuilder(32);

        // Parsing this gives scheme "res", host "localhost" and path "/rid/<id>".
        url.append("res").append("://localhost/rid/").append(resourceId);

        return new URL(url.toString());
    }

	public URL(String scheme, String host, int port, String path, Map<String, String> queryStdParameters,
             String fragment)
	{
		// A port of -1 is accepted and means no port in the spec.
		if (scheme == null || scheme.length() == 0
            || host == null || host.length() == 0
            || port < -1 || port > 65535
            || path == null || path.length() == 0) {

			throw new IllegalArgumentException();
		}

		m_scheme = scheme.toLowerCase(); // make sure it's lower case
		m_host = host;
		m_port = port;
		m_path = path;

        if (queryStdParameters != null) {

            final StringBuilder query = new StringBuilder(64);

            int n = 0;

            // Only entries with non-null values are added; the value is encoded by UrlEncoder but
            // the key is appended as is, in the map's own key order.
            for (String k : queryStdParameters.keySet()) {

                final String v = queryStdParameters.get(k);

                if (v != null) {

                    if (n != 0) {
                        query.append('&');
                    }

                    query.append(k).append('=').append(UrlEncoder.encode(v));

                    n += 1;
                }
            }

            if (n > 0) {

                m_query = query.toString();
            }
        }

		StringBuilder buf = new StringBuilder(128);

		buf.append(m_scheme).append("://").append(m_host);

		if (m_port != -1) {

			buf.append(':').append(m_port);
		}

		// m_path keeps the caller's text, so path "a" is stored as "a" while the spec holds "/a".
		if (m_path.charAt(0) != '/') {

            buf.append('/');
        }

		buf.append(m_path);

        if (queryStdParameters != null &&
            queryStdParameters.size() > 0 &&
            buf.charAt(buf.length() - 1) != '?') {

			buf.append('?');
		}

        buf.append(m_query);

        if (fragment != null) {

            final int l = fragment.length();

            if (l > 0) {

				// The +1 skips the '#' appended next.
				m_fragmentIndex = buf.length() + 1;

                buf.append('#').append(fragment);
			}
		}

		m_spec = buf.toString();
	}


	private void parse(String spec)
	{
		int len = spec.length();

		if (len > 32767 || len == 0) {

            throw new IllegalArgumentException("not an URL");
        }

		// scheme: everything before the first ':', unless a '/' comes first

		String scheme = null;
		int colonIndex = 0;

		while (colonIndex < len) {

            char c = spec.charAt(colonIndex);

			if (c == '/') {

                break;
            }
			else if (c == ':') {

                scheme = spec.substring(0, colonIndex).toLowerCase();

                ++colonIndex;

                break;
            }

            ++colonIndex;
		}

		if (scheme == null) {

            colonIndex = 0;
        }

		m_scheme = scheme;

		// At this point, either colonIndex == 0, meaning no scheme, or colonIndex points
		// just past the colon ending the scheme.

		if (m_scheme == null || m_scheme.length() == 0) {

            throw new IllegalArgumentException("missing URL scheme: " + spec);
        }

		final boolean isFile = m_scheme.equals("file");

		// skip past the first two slashes

		int count = 0;

		// Characters other than '/' are consumed too until two slashes have passed; "tel:123" has
		// none, so parsing stops below with host null and path empty.
		while (colonIndex < len && count < 2) {

            char c = spec.charAt(colonIndex++);

			if (c == '/') {

                ++count;
            }
		}

		// a third slash right after them means there is no host part
		if (colonIndex < len && spec.charAt(colonIndex) == '/') {

            ++count;
        }

        if (count < 2) {

            return;
        }

		// Hostname, port #, path

		if (!isFile) {

            // File URLs skip this, so their '?' and '#' stay in the path. A '#' that is the last
            // character is not treated as a fragment marker.
            int fi = spec.indexOf('#', colonIndex);

			if (fi >= 0) {

                ++fi;

				if (fi < len) {

                    m_fragmentIndex = fi;

                    len = fi - 1;
                }
			}

			int qi = spec.indexOf('?', colonIndex);

			// A '?' after the fragment start is excluded by qi < len.
			if (qi > 0 && qi < len) {

                m_query = spec.substring(qi + 1, len);

                len = qi;
            }
		}

        int hostEndIndex  = colonIndex;
		int hostPortIndex = hostEndIndex;

		while (hostEndIndex < len) {

            char c = spec.charAt(hostEndIndex);

			if (c == ':') {

                m_host = spec.substring(colonIndex, hostEndIndex);

                hostPortIndex = hostEndIndex;
            }
			else if (c == '/') {

                break;
            }

            ++hostEndIndex;
		}

		if (m_host != null) {

			// hostname + port #

			try {

                final int begin = hostPortIndex + 1;

				m_port = Integer.parseInt(spec.substring(begin, hostEndIndex));
			}
			catch (final NumberFormatException e) {

                m_port = -1;
			}
		}
		else {

            m_host = spec.substring(colonIndex, hostEndIndex); // no port #
        }

		m_path = spec.substring(hostEndIndex, len);
	}

	public String getScheme()
	{
		return m_scheme;
	}

	public String getHost()
	{
		return m_host;
	}

	public String getPath()
	{
		return m_path;
	}

	public String getQueryParam(String name)
	{
		// A match counts only at index 0 or right after '&'. For query "xq=1&q=2" and name "q",
		// the hit at 1 follows 'x' and is skipped; the one at 5 is taken, giving "2". Returns null
		// when no match.
		int startIndex = m_query.indexOf(name + "=");

		while (startIndex > 0 && m_query.charAt(startIndex - 1) != '&') {

            startIndex = m_query.indexOf(name + "=", startIndex + 1);
        }

		if (startIndex < 0) {

            return null;
        }

		startIndex += name.length() + 1;

		int endIndex = m_query.indexOf('&', startIndex);

		if (endIndex < 0) {

            endIndex = m_query.length();
        }

		return UrlDecoder.decode(m_query.substring(startIndex, endIndex));
	}

	public int getIntParam(String name, int defaultValue)
	{
		String value = getQueryParam(name);

		if (value != null) {

			try {

                // An absent or unparseable value such as "abc" returns the default unchanged.
                defaultValue = Integer.parseInt(value);
			}
			catch (NumberFormatException e) {  // parse error
			}
		}

		return defaultValue;
	}

	public long getLongParam(String name, long defaultValue)
	{
		String value = getQueryParam(name);

		if (value != null) {

			try {

                defaultValue = Long.parseLong(value);
			}
			catch (NumberFormatException e) {  // parse error
            }
		}

		return defaultValue;
	}

    public String getFileName()
    {
        return PathUtils.getFileName(m_path);
    }

    public String getParentPath()
    {
        return PathUtils.getParentPath(m_path);
    }

    public String getExtension()
    {
        return PathUtils.getExtension(m_path);
    }

    /**
     * Returns a File object for this URL
     *
     * @return Returns null unless this URL is a file scheme URL.
     */
    public File getFile()
    {
        File file = null;

        if (isFileScheme()) {
            // The path is used as stored, including any '?' or '#', since parse does not split
            // those for file URLs.
            file = new File(getPath());
        }

        return file;
    }

    public boolean isFileScheme()
    {
        return m_scheme.equals("file");
    }

    public boolean isResourceScheme()
    {
        return m_scheme.equals("res");
    }

    public boolean isLocalScheme()
    {
        // A scheme in neither this list nor isRemoteScheme's makes both methods return false.
        return m_scheme.equals("file")
               || m_scheme.equals("media-store")
               || m_scheme.equals("asset")
               || m_scheme.equals("tth")
               || m_scheme.equals("res");
    }

    public boolean isRemoteScheme()
    {
        return m_scheme.equals("http")
               || m_scheme.equals("https")
               || m_scheme.equals("rtsp")
               || m_scheme.equals("vzw")
               || m_scheme.equals("gendev")
               || m_scheme.equals("dbx");
    }

    public URLConnection openConnectionVia(final Proxy proxy) throws IOException {

        // java.net.URL throws MalformedURLException for schemes with no protocol handler, so res
        // or media-store specs fail here.
        URLConnection connection = proxy == null ? new java.net.URL(m_spec).openConnection() :
                                   new java.net.URL(m_spec).openConnection(proxy);

        // check for Android version, the if below will only work on API level 19 (Kitkat) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && connection instanceof HttpsURLConnection) {

            try {

                // Initialising with nulls makes the context use the installed default key
                // managers, trust managers and random source; on any failure the trace is printed
                // and the connection keeps its own socket factory.
                final SSLContext context = SSLContext.getInstance("TLS");

                context.init(null, null, null);

                final SSLSocketFactory socketFactory = context.getSocketFactory();

                ((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);

            }
            catch (final Exception ex) {

                ex.printStackTrace();
            }
        }

        return connection;
    }

    public URLConnection openConnection() throws IOException {

        return openConnectionVia(null);
    }

    public InputStream openStream() throws IOException {

        // File URLs read m_path directly without java.net.URL; the caller must close the returned
        // stream.
        if (isFileScheme()) {

            return new FileInputStream(m_path);
        }

        return openConnection().getInputStream();
    }

    public String getSpec()
	{
		return m_spec;
	}

    @Override
	public String toString()
	{
        return m_spec;
	}

    @Override
    public boolean equals(Object obj) {

        boolean equals = false;

        if (obj instanceof URL) {

            final URL rhs = (URL)obj;

            equals = m_spec.equals(rhs.m_spec);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return m_spec.hashCode();
    }
}
