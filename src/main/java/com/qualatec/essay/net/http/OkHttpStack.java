/*
 * Lets Volley open connections through OkHttp. HurlStack calls createConnection for each request,
 * and an OkUrlFactory wrapping one shared OkHttpClient returns the HttpURLConnection.
 */
package com.qualatec.essay.net.http;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley 的 HttpStack，连接由 OkHttp 打开
 */
public class OkHttpStack extends HurlStack {

    private final OkUrlFactory mFactory = new OkUrlFactory(new OkHttpClient());

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return mFactory.open(url);
    }
}
