/*
 * Makes a single GET request and checks the status, then the MIME type, before anything is
 * written. Only then does it stream the body to toPath, reporting progress after each chunk. The
 * connection is always disconnected in the finally block, and each call reports exactly one
 * outcome to the listener, as described below. Nothing runs in the background, so callers must
 * call download off the main thread.
 */
package com.melroto.amin;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * One HTTP download of a URL into a file, on the caller's thread. The listener hears onLoaded once
 * the file is saved, or onError with -1 when the answer's MIME type is unacceptable (its body, no
 * file kept), -3 when the HTTP status is not 2xx (its body) and -2 for any other failure (its
 * message).
 */
public class Downloader
{
    public interface DownloadListener
    {
        void onLoaded(LoadedResult lr);

        void onError(String html, int errorType);

        /**
         * Optional. The default ignores progress, so listeners such as TrackDownloadListener need
         * not implement it.
         */
        default void onProgress(final long progressBytes, final long totalBytes)
        {
        }
    }

    private final String url;
    private final String toPath;
    private final String accept;
    private final List<String> unacceptableMimeTypes;
    private final DownloadListener listener;

    public Downloader(final String url, final String toPath, final String accept,
                      final List<String> unacceptableMimeTypes, final DownloadListener listener)
    {
        this.url = url;
        this.toPath = toPath;
        this.accept = accept;
        this.unacceptableMimeTypes = unacceptableMimeTypes;
        this.listener = listener;
    }

    public void download()
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Connection failures throw IOException here and
            // become error -2.
            final int status = connection.getResponseCode();
            if (status < 200 || status > 299)
            {
                // getErrorStream can return null, and readBody then gives "". For example, a 404
                // reports -3 with the server's error page, or "" when there is none.
                listener.onError(readBody(connection.getErrorStream()), -3);
                return;
            }
            final String type = connection.getContentType();
            // Parameters and case are removed. For example, "Text/HTML; charset=utf-8" becomes
            // "text/html". A missing Content-Type becomes "", which is rejected only if the list
            // holds "".
            final String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            // A null list turns this check off, so every type is accepted.
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
            {
                listener.onError(readBody(connection.getInputStream()), -1);
                return;
            }
            // The file is created only after both checks pass, so rejected answers never create
            // it.
            final OutputStream out = new FileOutputStream(toPath);
            try
            {
                // getContentLengthLong is -1 when the length is unknown, and that value is passed
                // on to onProgress as totalBytes.
                copy(connection.getInputStream(), out, true, connection.getContentLengthLong());
            }
            finally
            {
                out.close();
            }
            // Reached only after the stream has been closed, so the file is complete when onLoaded
            // runs.
            listener.onLoaded(new LoadedResult(toPath));
        }
        catch (final IOException e)
        {
            // Also catches failures from readBody and from writing the file. e.getMessage() may be
            // null.
            listener.onError(e.getMessage(), -2);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private String readBody(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null)
        {
            copy(in, out, false, -1);
        }
        // The body is always decoded as UTF-8, whatever charset the server declared.
        return out.toString("UTF-8");
    }

    /**
     * Copies in to out and closes in. totalBytes is -1 when the length is not known.
     */
    private void copy(final InputStream in, final OutputStream out, final boolean reportProgress,
                      final long totalBytes) throws IOException
    {
        try
        {
            final byte[] buffer = new byte[8192];
            long progressBytes = 0;
            // read returns -1 at end of stream. Each chunk is at most 8192 bytes, so a 20000-byte
            // body makes at least three onProgress calls, the last with progressBytes 20000.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
                progressBytes += n;
                if (reportProgress)
                {
                    listener.onProgress(progressBytes, totalBytes);
                }
            }
        }
        finally
        {
            // Only in is closed here. Closing out is left to the caller.
            in.close();
        }
    }
}
