/*
 * Stand-in for the hybrid app host's component base class, which no registry serves. It holds only
 * what RecordComponent calls, and the two fields by which the host hands it the Android context and
 * the project name. It cannot run the host's JavaScript: it logs each script it is handed.
 */
package com.zenvinex.RecordComponent.stub;

import java.io.File;

import android.content.Context;
import android.util.Log;
import android.view.View;

public abstract class Component
{
	public Context androidContext_;
	public String projectName_ = "";

	public Context helper_getAndroidContext() {
		return androidContext_;
	}

	/**
	 * A "sys:" path names a folder under the app's own files; any other path does not resolve.
	 */
	public String helper_getAbsolutePath(String path) {
		if ( !path.startsWith("sys:") )
			return null;
		return new File(androidContext_.getFilesDir(), path.substring(4)).getAbsolutePath();
	}

	public void helper_callJsScript(String script) {
		Log.i("Component", script);
	}

	public abstract View getView();

	public abstract void release();

	public abstract void set(String propertyName, String value);

	public abstract String get(String propertyName);

	public abstract String call(String command, String param1, String param2,
			String param3, String param4, String param5, String param6,
			String param7);
}
