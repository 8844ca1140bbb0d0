/*
 * Maps a Volley failure onto the small DownloadError set that download listeners receive, so
 * callers can react without knowing Volley's error classes.
 */
package com.sollario.infinity.components.downloads;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;

public class DownloadErrorHolder
{
    /**
     * These values reach DownloadListener.onFailure through RequestQueueSingleton.
     */
    public enum DownloadError { NO_CONNECTION, CONTENT_UNAVAILABLE, SERVICE_UNAVAILABLE, NETWORK_ERROR, CONNECTION_TIMEOUT, UNKNOWN };

    /**
     * The HTTP status is checked before the error's class, so a ServerError carrying 503 gives
     * SERVICE_UNAVAILABLE while one carrying 500 falls through to UNKNOWN. Statuses other than 404
     * and 503 are ignored.
     */
    public static DownloadError volleyErrorToDownloadError(VolleyError error)
    {
        NetworkResponse response = error.networkResponse;

        if (response != null)
        {
            switch (response.statusCode)
            {
                case HttpURLConnection.HTTP_NOT_FOUND:
                {
                    return DownloadError.CONTENT_UNAVAILABLE;
                }
                case HttpURLConnection.HTTP_UNAVAILABLE:
                {
                    return DownloadError.SERVICE_UNAVAILABLE;
                }
            }
        }

        // NoConnectionError extends NetworkError in Volley, so the NETWORK_ERROR branch leaves it
        // to the NO_CONNECTION branch below.
        if (error instanceof NetworkError && !(error instanceof NoConnectionError))
            return DownloadError.NETWORK_ERROR;
        else if (error instanceof ParseError)
            return DownloadError.UNKNOWN;
        else if (error instanceof ServerError)
            return DownloadError.UNKNOWN;
        else if (error instanceof NoConnectionError)
            return DownloadError.NO_CONNECTION;
        else if (error instanceof TimeoutError)
            return DownloadError.CONNECTION_TIMEOUT;
        // Any error class not matched above, such as a plain VolleyError, ends here.
        return DownloadError.UNKNOWN;
    }
}
