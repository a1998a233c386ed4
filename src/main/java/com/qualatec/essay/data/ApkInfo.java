/*
 * Public-field holder for a version code, version name, update text and download URL.
 */
package com.qualatec.essay.data;

public class ApkInfo {
        public  int    versionCode;
        public  String versionName;
        public  String updateInfo;
        public  String appUpdateUrl;

}
