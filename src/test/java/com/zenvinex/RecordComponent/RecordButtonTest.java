/*
 * Drives the record button through touch events under Robolectric, with the Microphone shadow in
 * place of the recorder so each test can set the peak amplitude or make prepare or stop fail.
 * setUp builds a fresh activity and component for each test and hands over the context and project
 * name before any getView call. button() attaches the view on first use. Outcomes are read from
 * the files in the record folder, the recorder taken by reflection from the button's recorder
 * field, the static popup fields of RecordPopupWindow, and the scripts the stub logs under the tag
 * Component.
 */
package com.zenvinex.RecordComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.Util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.zenvinex.RecordComponent.stub.Component;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordButtonTest.Microphone.class)
public class RecordButtonTest
{
	/**
	 * The device's microphone: its peak amplitude, which Robolectric's recorder always answers as 0,
	 * and the failures of a busy microphone and of a stop with nothing captured.
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder
	{
		/**
		 * Volatile so that a value the test thread writes is seen by whichever thread reads the
		 * amplitude while hear sleeps.
		 */
		static volatile int value;
		/**
		 * These flags are static, so they apply to every recorder the button makes; setUp clears
		 * them before each test.
		 */
		static boolean busy;
		static boolean capturesNothing;

		@Implementation
		protected int getMaxAmplitude() {
			return value;
		}

		@Implementation
		protected void prepare() {
			// MediaRecorder.prepare declares IOException, and sneakyThrow lets that checked
			// exception escape this override, which does not declare it.
			if ( busy )
				throw Util.sneakyThrow(new IOException("microphone busy"));
			super.prepare();
		}

		@Implementation
		protected void stop() {
			// This mimics a stop that fails, so the button's handling of a failed stop can be
			// checked.
			if ( capturesNothing )
				throw new RuntimeException("stop failed");
			super.stop();
		}
	}

	Activity activity;
	Component component;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Recording file names end with the last eight digits of this id, which the name check in
		// the press test relies on.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId("460001234567890");
		component = new ComponentFactory().createComponent("RecordComponent");
		component.androidContext_ = activity;
		component.projectName_ = "demo";
		// The statics would otherwise keep whatever an earlier test set.
		Microphone.value = 0;
		Microphone.busy = false;
		Microphone.capturesNothing = false;
	}

	RecordImageView button() {
		View view = component.getView();
		// getView returns the same view each time, and a view that already has a parent cannot be
		// set as content again, so it is attached only once.
		if ( view.getParent() == null )
			activity.setContentView(view);
		return (RecordImageView) view.findViewById(R.id.record_recording_img);
	}

	void touch(int action) {
		// The down time and event time are both now, at 0,0 with no meta state.
		button().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
	}

	File recordFolder() {
		// This is the folder the stub resolves "sys:data/tmp/record" to: the app's files dir plus
		// data/tmp/record.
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
		// Because helper_getAbsolutePath returns null, the host folder cannot be resolved. The
		// button then uses external storage, here a folder that does not exist, followed by the
		// project name and data/tmp/record/.
		component = new RecordComponent() {
			@Override
			public String helper_getAbsolutePath(String path) {
				return null;
			}
		};
		component.androidContext_ = activity;
		component.projectName_ = "demo";
		// src names no file, so the default voice icon stays.
		component.set("src", "/no/such/image.png");
		File storage = new File(activity.getCacheDir(), "no/sdcard");
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		RecordImageView button = button();
		assertEquals(R.drawable.record_icon_voice, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(storage.getAbsolutePath(), button.getmSdCardPath());
		assertEquals(storage.getAbsolutePath() + "/demo/data/tmp/record/", button.recordPath_);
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
		// The name is a run of 15 to 17 digits, an underscore, the last eight digits of the
		// subscriber id, and .mp4.
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{15,17}_34567890\\.mp4"));
		MediaRecorder recorder = ReflectionHelpers.getField(button(), "recorder");
		ShadowMediaRecorder shadow = shadowOf(recorder);
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AAC, shadow.getAudioEncoder());
		assertEquals(45000, shadow.getMaxDuration());
		assertEquals(files[0].getAbsolutePath(), shadow.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		// The cancel closes the popup and deletes the file, as the cancelling test shows, so
		// nothing is left showing.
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
		// With mintime 0 even an immediate release is long enough; the default of 2 would end as
		// too short.
		component.set("mintime", "0");
		component.set("savedcallback", "onSaved");
		button().setOnFinishedRecordListener(path -> heard[0] = path);
		touch(MotionEvent.ACTION_DOWN);
		String path = recording().getAbsolutePath();
		touch(MotionEvent.ACTION_UP);
		assertFalse(RecordPopupWindow.popWindow.isShowing());
		assertTrue(new File(path).exists());
		// The host is handed the callback name applied to the quoted file path, with a trailing
		// semicolon and space.
		assertEquals("onSaved( '" + path + "' ); ", ShadowLog.getLogsForTag("Component").get(0).msg);
		assertEquals(path, heard[0]);
	}

	@Test
	public void releasingWhenNothingRecordedClosesThePopupAndReportsNothing() throws Exception {
		component.set("mintime", "0");
		component.set("savedcallback", "onSaved");
		// A plain file where the folder belongs means no recording can be written there.
		recordFolder().getParentFile().mkdirs();
		assertTrue(recordFolder().createNewFile());
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		assertFalse(RecordPopupWindow.popWindow.isShowing());
		// The file is removed so that the next press can create the folder and fails only because
		// the microphone is busy.
		recordFolder().delete();
		Microphone.busy = true;
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		assertFalse(RecordPopupWindow.popWindow.isShowing());
		assertTrue(ShadowLog.getLogsForTag("Component").isEmpty());
	}

	@Test
	public void releasingSoonerDeletesAndWarnsThenClosesThePopup() {
		// With the default mintime of 2, an immediate release is too short. Even though stop then
		// throws, the recorder ends released and the file is deleted.
		Microphone.capturesNothing = true;
		touch(MotionEvent.ACTION_DOWN);
		MediaRecorder recorder = ReflectionHelpers.getField(button(), "recorder");
		touch(MotionEvent.ACTION_UP);
		// Running the main looper first carries out the work the release posted before the checks
		// read the popup.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(0, recordFolder().listFiles().length);
		assertPopupImage(R.drawable.record_icon_alent);
		assertEquals("说话时间太短", RecordPopupWindow.tipMsgText.getText().toString());
		// The warning stays for 500 ms: it is still showing at 499 and closed one millisecond
		// later.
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
		// This fires the info listener the way the recorder does when it reaches its maximum
		// duration.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertFalse(RecordPopupWindow.popWindow.isShowing());
		assertTrue(recording().exists());
		// A later release does not report a second time, so only one script is logged.
		touch(MotionEvent.ACTION_UP);
		assertEquals(1, ShadowLog.getLogsForTag("Component").size());
		assertEquals("onSaved( '" + recording().getAbsolutePath() + "' ); ", ShadowLog.getLogsForTag("Component").get(0).msg);
	}

	void hear(int amplitude) throws InterruptedException {
		Microphone.value = amplitude;
		// The test waits in real time, not on the looper clock, for the amplitude to be read, then
		// runs what was posted to the main looper.
		Thread.sleep(450);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theMeterShowsTheLevelOfThePeakAmplitudeAndNothingForSilence() throws Exception {
		// Each pair brackets a level boundary in the expected images: 398 shows level 2, 399
		// starts 3, 2512 starts 4, 10000 starts 5 and 15849 starts 6. The final 0 leaves image 6
		// in place, because silence changes nothing.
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
