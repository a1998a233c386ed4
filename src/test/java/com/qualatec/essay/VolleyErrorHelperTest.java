/*
 * Checks, under Robolectric with the app's real string resources, how VolleyErrorHelper.getMessage
 * picks a message for each kind of error. Timeouts and lost connections get their own strings, a
 * 404 passes its body through, and every other failure falls back to the general network message.
 */
package com.qualatec.essay;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.qualatec.essay.net.http.VolleyErrorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VolleyErrorHelperTest {

    /**
     * Wraps the given status and the body, as UTF-8 bytes, in a NetworkResponse with no headers;
     * the final false is its notModified flag.
     */
    private static ServerError serverError(int status, String body) throws Exception {
        return new ServerError(new NetworkResponse(status, body.getBytes("UTF-8"), Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void eachKindOfErrorGetsItsMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.error_net_timeout), VolleyErrorHelper.getMessage(new TimeoutError(), context));
        assertEquals(context.getString(R.string.error_net), VolleyErrorHelper.getMessage(new NoConnectionError(), context));
        // Only the 404 body reaches the user as is: a 500 with the same text falls back to the
        // general message, as do an empty 401 and a bare VolleyError.
        assertEquals("服务器说明", VolleyErrorHelper.getMessage(serverError(404, "服务器说明"), context));
        assertEquals(context.getString(R.string.error_net_normal), VolleyErrorHelper.getMessage(serverError(401, ""), context));
        assertEquals(context.getString(R.string.error_net_normal), VolleyErrorHelper.getMessage(serverError(500, "服务器说明"), context));
        assertEquals(context.getString(R.string.error_net_normal), VolleyErrorHelper.getMessage(new VolleyError(), context));
    }
}
