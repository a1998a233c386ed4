/*
 * Carries JSON messages both ways between page script and Java. Outgoing messages, from send and
 * from handler replies, go through queueMessage, which holds them until the first page finishes
 * loading and then hands each to dispatchMessage. Incoming messages arrive on a WebView thread and
 * are posted to the view's thread. There handleMessage either completes a pending Java callback or
 * runs a registered or default handler.
 */
package com.qualatec.essay.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * 与页面脚本互通的 WebView：页面经 window.WebViewJavascriptBridgeNative.postMessage 发来 JSON 消息，
 * Java 经 evaluateJavascript 调用 WebViewJavascriptBridge._handleMessageFromNative 回给页面。
 * 桥脚本（assets/WebViewJavascriptBridge.js）在每个页面加载完成时注入。
 */
public class BridgeWebView extends WebView implements WebViewJavascriptBridge {

    private static final String BRIDGE_SCRIPT = "WebViewJavascriptBridge.js";
    private static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";

    /**
     * Keyed by the handlerName the page sends; registering a name again replaces the earlier
     * handler.
     */
    private final Map<String, BridgeHandler> messageHandlers = new HashMap<String, BridgeHandler>();
    /**
     * Holds callbacks for Java messages that asked for a reply, keyed by callbackId. An entry is
     * removed when its reply arrives and stays if the page never replies.
     */
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<String, CallBackFunction>();
    private BridgeHandler defaultHandler;
    private IWebViewCallback webViewCallback;
    private String bridgeScript;
    /**
     * Incremented before use, so the first callback id is "java_cb_1" and the second "java_cb_2".
     */
    private long uniqueId = 0;

    /** 桥脚本注入页面之前发出的消息，注入后依次送出 */
    private List<JSONObject> startupMessages = new ArrayList<JSONObject>();

    public interface IWebViewCallback {
        void onPageStarted();

        void onPageFinished();

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(final String message) {
                // 在 WebView 的后台线程调用，转到主线程处理
                post(new Runnable() {
                    @Override
                    public void run() {
                        handleMessage(message);
                    }
                });
            }
        }, NATIVE_NAME);
        setWebViewClient(new BridgeWebViewClient());
    }

    public void setWebViewCallback(IWebViewCallback webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    public void setDefaultHandler(BridgeHandler handler) {
        this.defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    @Override
    public void send(String data) {
        send(data, null);
    }

    @Override
    public void send(String data, CallBackFunction responseCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("data", data);
            if (responseCallback != null) {
                String callbackId = "java_cb_" + (++uniqueId);
                responseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queueMessage(message);
    }

    private void queueMessage(JSONObject message) {
        // startupMessages becomes null after the first onPageFinished and is never reset. From
        // then on every message, even one sent while a later page loads, is evaluated at once.
        if (startupMessages != null) {
            startupMessages.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    private void dispatchMessage(JSONObject message) {
        // JSONObject's string form is a JSON literal, which is also a valid script object literal,
        // so it can be spliced in as the call's argument.
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
    }

    /**
     * 页面发来的消息：对 Java 所发消息的回复（responseId），或按 handlerName 调用 handler，
     * 未注册的名字交给默认 handler；有 callbackId 时把 handler 的回复送回页面
     */
    private void handleMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            if (message.has("responseId")) {
                // Removing the entry means a reply is delivered at most once; an unknown or
                // repeated responseId finds nothing and is dropped. Replies never reach the
                // handlers.
                CallBackFunction function = responseCallbacks.remove(message.getString("responseId"));
                if (function != null) {
                    function.onCallBack(message.optString("responseData"));
                }
                return;
            }
            // Null when the page sent no callbackId; the reply function below then returns early,
            // so the handler's answer is discarded.
            final String callbackId = message.optString("callbackId", null);
            BridgeHandler handler = messageHandlers.get(message.optString("handlerName"));
            // A name with no registered handler falls back to defaultHandler. With neither, the
            // message is dropped without any reply, even if it carries a callbackId.
            if (handler == null) {
                handler = defaultHandler;
            }
            if (handler == null) {
                return;
            }
            handler.handler(message.optString("data"), new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    if (callbackId == null) {
                        return;
                    }
                    // The reply is queued like any outgoing message, as a responseId/responseData
                    // pair that the page matches to its own callbackId.
                    JSONObject response = new JSONObject();
                    try {
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    queueMessage(response);
                }
            });
        } catch (JSONException e) {
            // Malformed JSON from the page is printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    private String getBridgeScript() throws IOException {
        if (bridgeScript == null) {
            Scanner scanner = new Scanner(getContext().getAssets().open(BRIDGE_SCRIPT), "UTF-8");
            // "\A" matches only at the start of input, so with it as delimiter next returns the
            // whole asset as one token. The text is cached after the first read.
            bridgeScript = scanner.useDelimiter("\\A").next();
            scanner.close();
        }
        return bridgeScript;
    }

    private class BridgeWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (webViewCallback != null) {
                webViewCallback.onPageStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // Injected after every page load, since each new page starts without the script. A
                // failed asset read is only printed, and pending messages are still dispatched.
                evaluateJavascript(getBridgeScript(), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (startupMessages != null) {
                // Startup messages go out in queue order after the script, and the list is flushed
                // only once.
                for (JSONObject message : startupMessages) {
                    dispatchMessage(message);
                }
                startupMessages = null;
            }
            if (webViewCallback != null) {
                webViewCallback.onPageFinished();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (webViewCallback != null) {
                webViewCallback.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }
}
