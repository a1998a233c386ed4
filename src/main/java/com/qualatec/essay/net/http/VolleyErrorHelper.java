/*
 * Turns a Volley failure object into a localized message string. getMessage checks the error type
 * in a fixed order: timeout first, then connection problems, then server or auth failures, and
 * anything else gets the generic network message. Only server and auth failures look at the HTTP
 * response, where handleServerError may pass the server's body text straight through to the user.
 */
package com.qualatec.essay.net.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.qualatec.essay.R;

import java.nio.charset.StandardCharsets;

/**
 * Provides static methods for turning Volley errors into user-facing messages.
 */
public class VolleyErrorHelper {

    /**
     * Determines whether the error is related to network
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    /**
     * Determines whether the error is related to server
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Gets the user-facing message for an error.
     */
    public static String getMessage(Object error, Context context) {
        // The first matching check wins, and a null or non-Volley object fails every instanceof
        // test and ends at the generic message below.
        if (error instanceof TimeoutError)
            return context.getResources().getString(R.string.error_net_timeout);
        else if (isNetworkProblem(error)) {
            return context.getResources().getString(R.string.error_net);
        } else if (isServerProblem(error)) {
            return handleServerError(error, context);
        }
        return context.getResources().getString(R.string.error_net_normal);
    }

    /**
     * Handles the server error, tries to determine whether to show a stock message or to
     * show a message retrieved from the server.
     */
    private static String handleServerError(Object err, Context context) {
        // The cast cannot fail here because getMessage calls this only after isServerProblem has
        // matched a ServerError or AuthFailureError.
        VolleyError error = (VolleyError) err;
        String msg;
        NetworkResponse response = error.networkResponse;
        // With no response attached there is no status code to inspect, so the stock text is used.
        if (response != null) {
            // Only 404, 401 and 422 return the body; for example, a 401 whose body reads "Session
            // expired" yields that text, while a 500 takes the default branch and gets the stock
            // message.
            switch (response.statusCode) {
                case 404:
                case 401:
                case 422:
                    // The server's own text, or the stock message when it sends none.
                    msg = new String(response.data, StandardCharsets.UTF_8);
                    if (msg.isEmpty())
                        msg = context.getResources().getString(R.string.error_net_normal);
                    break;
                default:
                    msg = context.getResources().getString(R.string.error_net_normal);
                    break;
            }
        } else {
            msg = context.getResources().getString(R.string.error_net_normal);
        }
        return msg;
    }
}
