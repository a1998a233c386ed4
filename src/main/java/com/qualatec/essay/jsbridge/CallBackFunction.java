/*
 * Receives one string reply, which the handlers here fill with JSON text.
 */
package com.qualatec.essay.jsbridge;

public interface CallBackFunction {
	void onCallBack(String data);
}
