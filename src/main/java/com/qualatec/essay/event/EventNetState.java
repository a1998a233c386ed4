/*
 * Holds one network-connection flag, set at construction and publicly writable.
 */
package com.qualatec.essay.event;

public class EventNetState {
    public boolean isConnect;

    public EventNetState(boolean isConnect){
        this.isConnect = isConnect;
    }

}
