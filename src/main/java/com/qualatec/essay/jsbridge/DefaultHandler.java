/*
 * Answers every call with {"ret":false} and ignores the data. BridgeWebView sends that reply to
 * the page only when the page supplied a callbackId.
 */
package com.qualatec.essay.jsbridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回答页面对未注册 handler 的调用："ret" 为 false
 */
public class DefaultHandler implements BridgeHandler {

	@Override
	public void handler(String data, CallBackFunction function) {
		JSONObject json = new JSONObject();
		try {
			json.put("ret", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		function.onCallBack(json.toString());
	}
}
