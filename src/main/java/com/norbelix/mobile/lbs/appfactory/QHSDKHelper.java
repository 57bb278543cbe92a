/*
 * Wraps an HTTP client, locale lookup, hex encoding and typeface loading for a native layer whose
 * entry points are the two native methods. helperInit must run first: it stores the Context that
 * the asset and cache-file methods later read, then starts the native side through a single shared
 * instance created when the class loads. createHTTPStream opens a connection per hop, builds an
 * HTTPStream that records the status code and flattened headers, and parses the Location header
 * from that text to follow redirects. Byte-array typefaces are written to MD5-named files in the
 * cache directory, which a content-keyed map reuses.
 */
package com.norbelix.mobile.lbs.appfactory;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class QHSDKHelper
{
    private static QHSDKHelper sharedInstance = new QHSDKHelper();

    private static Context appContext;

    /**
     * Sets appContext before calling into native code, so anything the native side calls back into
     * already has a Context; the native call gets empty strings for both its parameters.
     */
    public static void helperInit(Context context)
    {
        appContext = context;

        sharedInstance.androidInit("", "");
    }

    public static void helperDone()
    {
        sharedInstance.androidDone();
    }

    /**
     * Bodies are supplied by native code through JNI; they run on sharedInstance.
     */
    private native void androidInit(String commandLineParams, String nativeSharedLibPath);
    private native void androidDone();

    /**
     * Wraps one HTTP response as a forward-only stream; it reports no known length, never reports
     * being exhausted, and refuses seeking, so callers read until read returns zero or less.
     */
    public static class HTTPStream
    {
        private InputStream inputStream;
        private HttpURLConnection connection;
        private long position;

        /**
         * The status code is passed back through statusCodeToReturn[0] and header lines are
         * appended to responseHeaders, so the caller supplies both and reads them after
         * construction.
         */
        public HTTPStream(HttpURLConnection connection, int[] statusCodeToReturn,
                StringBuffer responseHeaders) throws IOException
        {
            this.connection = connection;

            try
            {
                inputStream = new BufferedInputStream(this.connection.getInputStream());
            }
            catch (final IOException e)
            {
                // A 4xx or 5xx reply makes getInputStream throw, which is expected here; any other
                // IOException is a real failure and propagates.
                if (this.connection.getResponseCode() >= 400)
                    inputStream = null;
                else
                    throw e;
            }
            finally
            {
                // Runs even when the exception is rethrown, so the caller's status slot is filled
                // whenever a response code could be read.
                statusCodeToReturn[0] = this.connection.getResponseCode();
            }

            // The stream is picked again from the final status, so for 400 and above the error
            // body is what gets read.
            if (statusCodeToReturn[0] >= 400)
                inputStream = this.connection.getErrorStream();
            else
                inputStream = this.connection.getInputStream();
            // An error status without a body gives no error stream; an empty one reads as its end.
            if (inputStream == null)
                inputStream = new ByteArrayInputStream(new byte[0]);

            // The header map holds the status line under a null key, which this check skips;
            // repeated values join with commas, e.g. "Set-Cookie: a,b\n".
            for (final Map.Entry<String, List<String>> entry : this.connection.getHeaderFields().entrySet())
                if (entry.getKey() != null && entry.getValue() != null)
                    responseHeaders.append(entry.getKey() + ": "
                            + android.text.TextUtils.join(",", entry.getValue()) +
                            "\n");
        }

        public final void release()
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
            }

            connection.disconnect();
        }

        /**
         * Read errors are swallowed and reported as 0 bytes; position only grows by positive
         * counts, so a -1 at end of stream leaves it unchanged.
         */
        public final int read(byte[] destBuffer, int maxBytesToRead)
        {
            int num = 0;

            try
            {
                num = inputStream.read(destBuffer, 0, maxBytesToRead);
            }
            catch (IOException e)
            {
            }

            if (num > 0)
                position += num;

            return num;
        }

        public final boolean isExhausted()
        {
            return false;
        }

        public final long getPosition()
        {
            return position;
        }

        public final long getTotalLength()
        {
            return -1;
        }

        public final boolean setPosition(long newPos)
        {
            return false;
        }
    }

    /**
     * Returns null on any failure. Each pass of the loop is one hop: a fresh connection is opened
     * for the current address, the request is sent, and either the stream is returned or the
     * Location target becomes the next address.
     */
    public static final HTTPStream createHTTPStream(String address, boolean isPost, byte[] postData,
            String headers, int timeOutMs, int[] statusCodeToReturn, StringBuffer responseHeaders,
            int numRedirectsToFollow, String httpRequestCmd)
    {
        // A negative timeout becomes 0, which HttpURLConnection treats as no timeout; 0 selects a
        // 30-second default.
        if (timeOutMs < 0)
            timeOutMs = 0;
        else if (timeOutMs == 0)
            timeOutMs = 30000;

        final String[] headerLines = headers.split("\r\n");

        try
        {
            HttpURLConnection connection;

            while ((connection = (HttpURLConnection) new URL(address).openConnection()) != null)
            {
                try
                {
                    if (headerLines != null && headerLines.length > 0)
                    {
                        for (final String header : headerLines)
                        {
                            if (header == null || header.length() <= 0)
                            {
                                continue;
                            }

                            // Only lines with exactly one colon are applied, so "Host: a:80"
                            // (three parts) is dropped; the value keeps any space after the colon.
                            final String[] splitAttr = header.split(":");

                            if (splitAttr != null && splitAttr.length == 2)
                                connection.setRequestProperty(splitAttr[0], splitAttr[1]);
                        }
                    }

                    // Applies only to API levels 14 to 18, since both bounds are exclusive.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        connection.setRequestProperty("Connection", "Close");

                    // Redirects are followed by hand below, so that the hop count and header
                    // collection stay under this method's control.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(timeOutMs);
                    connection.setReadTimeout(timeOutMs);
                    connection.setRequestMethod(httpRequestCmd);

                    if (isPost)
                    {
                        // POST overrides the method set from httpRequestCmd just above; isPost
                        // stays set across redirect hops, so the body is sent again on each hop.
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setDoInput(true);

                        if (postData != null)
                        {
                            connection.setFixedLengthStreamingMode(postData.length);

                            final OutputStream out = connection.getOutputStream();
                            if (out != null)
                            {
                                out.write(postData);
                                out.flush();
                            }
                        }
                    }

                    final HTTPStream httpStream = new HTTPStream(connection, statusCodeToReturn,
                            responseHeaders);

                    int status = statusCodeToReturn[0];

                    // The budget is spent per hop: with 1, the first redirect drops it to 0 and is
                    // followed, the next drops it to -1 and that response is returned as is.
                    --numRedirectsToFollow;

                    if (numRedirectsToFollow >= 0 &&
                            (status == HttpURLConnection.HTTP_MOVED_PERM
                                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                                    || status == HttpURLConnection.HTTP_SEE_OTHER
                                    || status == 307))
                    {

                        final int pos = responseHeaders.indexOf("Location:");

                        if (pos != -1)
                        {
                            // pos + 10 skips "Location:" plus one space, so the URL runs from
                            // there to the end of its header line.
                            final int posEnd = responseHeaders.indexOf("\n", pos + 10);

                            if (posEnd > pos + 10)
                            {
                                String currentLocation = responseHeaders
                                        .substring(pos + 10, posEnd);
                                final URL baseUrl = new URL(address);
                                // A relative Location such as "/b" is resolved against the current
                                // address.
                                final URL nextUrl = new URL(baseUrl, currentLocation);
                                final String nextAddress = nextUrl.toString();

                                if (nextAddress != address)
                                {
                                    address = nextAddress;
                                    // Cleared so the next hop's headers replace this hop's, and
                                    // the Location search then finds only the new one.
                                    responseHeaders.delete(0,
                                            responseHeaders.length());
                                    // This hop's stream and connection are done with.
                                    httpStream.release();

                                    continue;
                                }
                            }
                        }
                    }

                    return httpStream;
                }
                catch (final Throwable e)
                {
                    // Any failure in a hop closes that connection and leaves the loop through the
                    // break, so the method returns null.
                    connection.disconnect();
                }

                break;
            }
        }
        catch (final Throwable e)
        {
        }

        return null;
    }

    /**
     * Compresses the whole array into one in-memory gzip buffer; finish must run before
     * toByteArray, or the trailer would be missing from the result.
     */
    private static byte[] zipData(byte[] data) throws IOException
    {
        ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
        GZIPOutputStream gzOs = null;

        try
        {
            gzOs = new GZIPOutputStream(byteOs);

            gzOs.write(data);
            gzOs.finish();

            return byteOs.toByteArray();
        }
        finally
        {
            byteOs.close();

            if(gzOs != null)
                gzOs.close();
        }

    }

    public final void launchURL(String url)
    {
    }

    /**
     * Names are given in English, e.g. "Germany" or "German", regardless of the device language.
     */
    public final static String getLocaleValue(boolean isRegion)
    {
        final Locale locale = Locale.getDefault();
        if (isRegion)
            return locale.getDisplayCountry(Locale.US);

        return locale.getDisplayLanguage(Locale.US);
    }

    public final void scanFile(String file)
    {
    }

    /**
     * Needs helperInit to have set appContext; any failure, including a missing asset, gives null.
     */
    public final Typeface getTypeFaceFromAsset(String assetName)
    {
        try
        {
            final AssetManager assets = appContext.getResources()
                    .getAssets();

            return Typeface.createFromAsset(assets, assetName);
        }
        catch (final Throwable e)
        {
        }

        return null;
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, high nibble first: 0x3A gives v = 58, 58 >>> 4 = 3
     * gives '3', 58 & 15 = 10 gives 'A'. An empty array gives an empty string.
     */
    public static String bytesToHex(final byte[] bytes)
    {
        char[] hexChars = new char[bytes.length << 1];

        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF turns a negative byte into 0–255 before it is shifted.
            int v = bytes[j] & 0xFF;
            hexChars[j << 1] = hexArray[v >>> 4];
            hexChars[(j << 1) + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Maps a 32-character MD5 hex digest to the cache file holding those bytes, so identical data
     * is written only once per instance.
     */
    private final Map<String, File> dataCacheFiles = new HashMap<String, File>();

    /**
     * Synchronized because the map and the file writes are shared between callers.
     */
    private final synchronized File getDataCacheFile(byte[] data)
    {
        try
        {
            final MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(data);
            String checksum = bytesToHex(m.digest());

            if (dataCacheFiles.containsKey(checksum))
                return dataCacheFiles.get(checksum);

            final File f = new File(appContext.getCacheDir(), "bindata_"
                    + checksum);

            // Removes a file of the same name that this map does not know of, such as one from an
            // earlier run, before writing it again.
            f.delete();

            final FileOutputStream fout = new FileOutputStream(f);
            fout.write(data, 0, data.length);
            fout.close();
            dataCacheFiles.put(checksum, f);

            return f;
        }
        catch (final Throwable e)
        {
        }

        return null;
    }

    /**
     * Deletes each file the map points to; the map entries themselves stay.
     */
    private final void clearDataCache()
    {
        final Iterator<File> i = dataCacheFiles.values().iterator();

        while (i.hasNext())
        {
            final File f = i.next();
            f.delete();
        }
    }

    /**
     * Typeface.createFromFile needs a path, so the bytes go through the cache file first; null
     * means the write or the font load failed.
     */
    public final Typeface getTypeFaceFromByteArray(byte[] data)
    {
        try
        {
            final File f = getDataCacheFile(data);

            if (f == null)
                return null;

            return Typeface.createFromFile(f);
        }
        catch (final Exception e)
        {
            Log.e("JUCE", e.toString());
        }

        return null;
    }
}
