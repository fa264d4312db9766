package com.zenvinex.RecordComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.zenvinex.RecordComponent.stub.Component;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordButtonTest.Amplitude.class)
public class RecordButtonTest
{
	/** The device's peak amplitude, which Robolectric's recorder always answers as 0. */
	@Implements(MediaRecorder.class)
	public static class Amplitude extends ShadowMediaRecorder
	{
		static volatile int value;

		@Implementation
		protected int getMaxAmplitude() {
			return value;
		}
	}

	Activity activity;
	Component component;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
		component = new ComponentFactory().createComponent("RecordComponent");
		component.androidContext_ = activity;
		component.projectName_ = "demo";
		Amplitude.value = 0;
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
		touch(MotionEvent.ACTION_CANCEL);
	}

	File recording() {
		return recordFolder().listFiles()[0];
	}

	void assertPopupImage(int id) {
		assertEquals(id, shadowOf(RecordPopupWindow.imgView.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void releasingAfterMintimeSavesAndTellsTheHostAndTheListener() {
		String[] heard = new String[1];
		component.set("mintime", "0");
		component.set("savedcallback", "onSaved");
		button().setOnFinishedRecordListener(path -> heard[0] = path);
		touch(MotionEvent.ACTION_DOWN);
		String path = recording().getAbsolutePath();
		touch(MotionEvent.ACTION_UP);
		assertFalse(RecordPopupWindow.popWindow.isShowing());
		assertTrue(new File(path).exists());
		assertEquals("onSaved( '" + path + "' ); ", ShadowLog.getLogsForTag("Component").get(0).msg);
		assertEquals(path, heard[0]);
	}

	@Test
	public void releasingSoonerDeletesAndWarnsThenClosesThePopup() {
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, recordFolder().listFiles().length);
		assertPopupImage(R.drawable.record_icon_alent);
		assertEquals("说话时间太短", RecordPopupWindow.tipMsgText.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertTrue(RecordPopupWindow.popWindow.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(RecordPopupWindow.popWindow.isShowing());
	}

	@Test
	public void cancellingClosesThePopupAndDeletes() {
		component.set("mintime", "0");
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_CANCEL);
		assertFalse(RecordPopupWindow.popWindow.isShowing());
		assertEquals(0, recordFolder().listFiles().length);
	}

	@Test
	public void reachingMaxDurationFinishesAsAReleaseDoes() {
		component.set("mintime", "0");
		component.set("savedcallback", "onSaved");
		touch(MotionEvent.ACTION_DOWN);
		MediaRecorder recorder = ReflectionHelpers.getField(button(), "recorder");
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertFalse(RecordPopupWindow.popWindow.isShowing());
		assertTrue(recording().exists());
		assertEquals("onSaved( '" + recording().getAbsolutePath() + "' ); ", ShadowLog.getLogsForTag("Component").get(0).msg);
	}

	void hear(int amplitude) throws InterruptedException {
		Amplitude.value = amplitude;
		Thread.sleep(450);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theMeterShowsTheLevelOfThePeakAmplitudeAndNothingForSilence() throws Exception {
		int[] amplitudes = { 398, 399, 2511, 2512, 9999, 10000, 15848, 15849, 0 };
		int[] images = { R.drawable.record_icon_voice_big_2, R.drawable.record_icon_voice_big_3,
				R.drawable.record_icon_voice_big_3, R.drawable.record_icon_voice_big_4,
				R.drawable.record_icon_voice_big_4, R.drawable.record_icon_voice_big_5,
				R.drawable.record_icon_voice_big_5, R.drawable.record_icon_voice_big_6,
				R.drawable.record_icon_voice_big_6 };
		touch(MotionEvent.ACTION_DOWN);
		for ( int i = 0; i < amplitudes.length; i++ ) {
			hear(amplitudes[i]);
			assertPopupImage(images[i]);
		}
		touch(MotionEvent.ACTION_CANCEL);
	}
}
