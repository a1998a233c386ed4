/*
 * Handles the data of one named page call and answers through the given callback.
 */
package com.qualatec.essay.jsbridge;

public interface BridgeHandler {
	 void handler(String data, CallBackFunction function);
}
