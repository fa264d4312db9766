package com.zenvinex.RecordComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.zenvinex.RecordComponent.stub.Component;

@RunWith(RobolectricTestRunner.class)
public class RecordButtonTest
{
	Activity activity;
	Component component;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
		component = new ComponentFactory().createComponent("RecordComponent");
		component.androidContext_ = activity;
		component.projectName_ = "demo";
	}

	RecordImageView button() {
		View view = component.getView();
		if ( view.getParent() == null )
			activity.setContentView(view);
		return (RecordImageView) view.findViewById(R.id.record_recording_img);
	}

	void touch(int action) {
		button().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
	}

	File recordFolder() {
		return new File(activity.getFilesDir(), "data/tmp/record");
	}

	@Test
	public void theButtonShowsTheVoiceIconAndRecordsToTheHostFolder() {
		View view = component.getView();
		assertSame(view, component.getView());
		RecordImageView button = button();
		assertEquals(R.drawable.record_icon_voice, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(recordFolder().getAbsolutePath(), button.recordPath_);
	}

	@Test
	public void theButtonShowsTheImageOfSrcWhenItIsAFile() throws Exception {
		File image = new File(activity.getCacheDir(), "mic.png");
		try ( FileOutputStream out = new FileOutputStream(image) ) {
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		component.set("src", image.getAbsolutePath());
		assertEquals(7, button().getBackground().getIntrinsicWidth());
	}

	@Test
	public void aMissingSrcOrHostFolderFallsBack() {
		component = new RecordComponent() {
			@Override
			public String helper_getAbsolutePath(String path) {
				return null;
			}
		};
		component.androidContext_ = activity;
		component.projectName_ = "demo";
		component.set("src", "/no/such/image.png");
		RecordImageView button = button();
		assertEquals(R.drawable.record_icon_voice, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/demo/data/tmp/record/", button.recordPath_);
	}

	@Test
	public void pressingOpensThePopupAndStartsRecording() {
		component.set("maxtime", "45");
		component.set("recording-tip", "松开结束");
		touch(MotionEvent.ACTION_DOWN);
		assertTrue(RecordPopupWindow.popWindow.isShowing());
		assertEquals("松开结束", RecordPopupWindow.tipMsgText.getText().toString());
		File[] files = recordFolder().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{15,17}_34567890\\.mp4"));
		MediaRecorder recorder = ReflectionHelpers.getField(button(), "recorder");
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
		assertEquals(45000, shadow.getMaxDuration());
		assertEquals(files[0].getAbsolutePath(), shadow.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
	}
}
