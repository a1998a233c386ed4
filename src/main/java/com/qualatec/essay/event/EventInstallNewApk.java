/*
 * Empty class with no fields, so an instance carries only its type.
 */
package com.qualatec.essay.event;

public class EventInstallNewApk {



    public EventInstallNewApk(){

    }
}
