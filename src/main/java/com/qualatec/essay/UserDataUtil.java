/*
 * Reads and writes a first-run flag in a private SharedPreferences file whose name the caller
 * gives to the constructor.
 */
package com.qualatec.essay;

import android.content.Context;
import android.content.SharedPreferences;

/**用户信息tool類*/
public class UserDataUtil {
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private static final java.lang.String KEY_IS_FIRST = "KEY_IS_FIRST";
	
	public UserDataUtil(Context context, String fileName){
		sp = context.getSharedPreferences(fileName,Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	

	/**
	 * A key that was never written reads as true, so a fresh install reports first run until
	 * setIsFirst(false) is stored.
	 */
	public boolean isFirst(){ return sp.getBoolean(KEY_IS_FIRST, true); }

	public void setIsFirst(boolean isFirst){
		editor.putBoolean(KEY_IS_FIRST, isFirst);
		// commit writes synchronously and returns only after the store finishes, so a read right
		// after sees the new value.
		editor.commit();
	}
	
}
