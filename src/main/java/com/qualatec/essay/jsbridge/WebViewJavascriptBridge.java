/*
 * Declares sending string data to the page, with or without a callback for the reply.
 */
package com.qualatec.essay.jsbridge;

public interface WebViewJavascriptBridge {
	public void send(String data);
	public void send(String data, CallBackFunction responseCallback);
}
