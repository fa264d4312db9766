/*
 * Runs the component end to end for a person to watch, with the press lasting in real time so the
 * recorder runs as long as asked. What comes out is printed rather than asserted, and properties
 * not given keep the component's defaults.
 */
package com.zenvinex.RecordComponent;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.zenvinex.RecordComponent.stub.Component;

/**
 * Does the host's part, with Robolectric as the Android host and device: loads the component, hands
 * it each property given as a -D system property, shows its button, presses it for -Dhold seconds
 * (3 where none is given), releases it and prints what came out.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordComponentExample
{
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The recording's file name ends with the last eight digits of this id.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
		Component component = new ComponentFactory().createComponent("RecordComponent");
		component.androidContext_ = activity;
		component.projectName_ = "example";
		for ( String name : new String[] { "src", "mintime", "maxtime", "savedcallback", "recording-tip" } ) {
			if ( System.getProperty(name) != null )
				component.set(name, System.getProperty(name));
		}
		View view = component.getView();
		activity.setContentView(view);
		View button = view.findViewById(R.id.record_recording_img);

		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// hold is in seconds and may be fractional, so -Dhold=1.5 sleeps 1500 ms. With the default
		// mintime of 2, a hold under 2 ends in the too-short warning.
		Thread.sleep((long) (Double.parseDouble(System.getProperty("hold", "3")) * 1000));
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		// Idling runs the work the release posted. The further 500 ms lets a too-short warning
		// close, so the popup line then reads closed.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		System.out.println("Popup: " + RecordPopupWindow.tipMsgText.getText()
				+ (RecordPopupWindow.popWindow.isShowing() ? " (showing)" : " (closed)"));
		// This is the folder the button records into, resolved through the stub's "sys:" prefix.
		File folder = new File(component.helper_getAbsolutePath("sys:data/tmp/record"));
		System.out.println("Recording files in " + folder + ":");
		for ( String name : folder.list() )
			System.out.println("  " + name);
		// Each logged item is a script the component handed to the host, such as the savedcallback
		// call.
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag("Component") )
			System.out.println("Script handed to the host: " + item.msg);
	}
}
