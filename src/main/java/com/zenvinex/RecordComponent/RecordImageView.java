/*
 * Turns a press-and-hold gesture into an audio recording. Touch down opens a RecordPopupWindow and
 * starts a MediaRecorder writing AAC in MPEG-4 to <recordPath>/<time>_<id>.mp4. Release stops it,
 * then either deletes a too-short file or reports its path; cancel deletes it. A background thread
 * polls the peak amplitude every 200 ms and sends a level from 0 to 4 to the popup's handler.
 * setRecordPath and setComponent must run before the first touch, since recording reads the
 * component's time limits.
 */
package com.zenvinex.RecordComponent;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;

public class RecordImageView extends ImageView 
{
	private OnFinishedRecordListener finishedListener;// 录音结束回调
	/**
	 * Acts on the static views of the most recently built popup.
	 */
	private Handler volumeHandler;// 录音的音量大小
	RecordComponent mCom = null;

	private long startTime;// 开始录音时间
	private String mFileName = null;// 录音保存的文件名
	String projectName = "";
	/**
	 * Subscriber id cached by getDeviceInfo and cut to its last 8 characters when a recording
	 * starts.
	 */
	String imsi = "";

	private RecordPopupWindow popWindow;
	String recordPath_ = "";

	Context mContext_;

	public RecordImageView(Context context) {
		super(context);
		mContext_ = context;
		init();
	}

	public RecordImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext_ = context;
		init();
	}

	public RecordImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext_ = context;
		init();
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		finishedListener = listener;
	}

	private void init() {
		// Resolves and caches the storage root up front; the returned value is not used here.
		getmSdCardPath();
		// 录音
		volumeHandler = new RecordPopupWindow.ShowVolumeHandler();// 显示音量大小的handler
	}

	/**
	 * Lies outside the volume levels 0–4, which the handler uses as indexes into its icon array.
	 */
	public static final int RECORDTIMESHORT = 1110;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the gesture unconsumed, so a null path disables recording; an
		// empty path does not.
		if ( recordPath_ == null ){
			return false;
		}
		
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			initDialogAndStartRecord();
			break;
		case MotionEvent.ACTION_UP:
			finishRecord();
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelRecord();
			break;
		}
		// Consuming DOWN keeps the later UP or CANCEL coming to this view; other actions are
		// consumed but ignored.
		return true;
	}

	/**
	 * Any dismissal of the popup stops recording; stopRecording does nothing once the recorder and
	 * thread are gone.
	 */
	private PopupWindow.OnDismissListener onDismiss = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			stopRecording();
		}
	};

	/**
	 * 初始化popupWindow并开始录音
	 */
	private void initDialogAndStartRecord() {
		// Taken before recorder setup, so the measured length includes setup time.
		startTime = System.currentTimeMillis();
		popWindow = new RecordPopupWindow( mContext_, mCom);
		popWindow.setOnDismissListener(onDismiss);
		startRecording();
		popWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
	}

	/**
	 * 录音结束
	 */
	private void finishRecord() {
		// Only a running recorder is saved: none runs when the file could not be created or the
		// recorder failed to prepare, nor once max duration has finished this recording.
		boolean recorded = recorder != null;
		stopRecording();
		long intervalTime = System.currentTimeMillis() - startTime;
		// With mintime 2, a release after 1500 ms lands here. The handler shows the too-short
		// notice and closes the popup 500 ms later, and the file is deleted.
		if (intervalTime < (mCom.mintime * 1000) ) {
			volumeHandler.sendEmptyMessage(RECORDTIMESHORT);
			// 删除该文件
			if (mFileName != null && mFileName.length() > 0) {
				File file = new File(mFileName);
				file.delete();
			}
		} else {
			popWindow.dismiss();
			if (mCom != null && recorded) {
				mCom.onSavedCallBack(mFileName);
			}
			if (finishedListener != null && recorded) {
				finishedListener.onFinishedRecord(mFileName);
			}
		}
	}

	/**
	 * 取消录音，删除当前文件
	 */
	private void cancelRecord() {
		stopRecording();
		popWindow.dismiss();
		// 删除当前文件
		if (mFileName != null && mFileName.length() > 0) {
			File file = new File(mFileName);
			file.delete();
		}
	}

	public void setComponent(RecordComponent component) {
		mCom = component;
	}

	private MediaRecorder recorder;// 录音类
	private ObtainDecibelThread thread;// 显示音量大小的线程

	private void startRecording() {
		String datename = getFmtDateTime("%d%02d%02d%02d%02d%02d%d");

		getDeviceInfo();
		// A 15-digit id keeps its last 8 digits. A shorter id, or the empty string when the
		// service reports none, is used whole.
		if (imsi != null && imsi.length() > 8) {
			imsi = imsi.substring(imsi.length() - 8);
		}

		// When recordPath_ is absolute the name starts with "/", so createFile uses it as given
		// instead of placing it under getFileRootPath.
		mFileName = recordPath_ + "/" + datename + "_" + imsi + ".mp4";
		createFile(mFileName);
		File file = new File(mFileName);
		if (file.exists()) {
			recorder = new MediaRecorder();// new出MediaRecorder对象
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置MediaRecorder的音频源为麦克风
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// With maxtime 30 the recorder stops itself after 30000 ms, and onInfo runs
			// finishRecord as if the finger were lifted.
			recorder.setMaxDuration(mCom.maxtime * 1000);  // 设置录制最大时长
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						finishRecord();
					}
				}
			});

			recorder.setOutputFile(mFileName);// 设置录音文件的保存路径
			try {
				recorder.prepare();// 准备录音
			} catch (IOException e) {
				// An unprepared recorder cannot start: it is released and nothing is recorded.
				e.printStackTrace();
				recorder.release();
				recorder = null;
				return;
			}
			recorder.start();// 开始录音
			// 启动一个线程来获取录音音量
			thread = new ObtainDecibelThread();
			thread.start();
		}
	}

	private String fileRootPath_;

	public String getFileRootPath() {

		// Computed once from the storage root, the separator, projectName and a trailing slash,
		// with backslashes turned into slashes. Missing directories are created.
		if (fileRootPath_ == null || fileRootPath_.trim().length() == 0) {

			fileRootPath_ = this.getmSdCardPath() + System.getProperty("file.separator") + this.projectName;
			fileRootPath_ = fileRootPath_ + "/";

			fileRootPath_ = fileRootPath_.replace("\\", "/");

			File f = new File(fileRootPath_);
			if (!f.exists()) {
				f.mkdirs();
			}

		}
		return fileRootPath_;
	}

	/**
	 * Resolves "./x" and other relative names against getFileRootPath and keeps absolute names.
	 * Any existing file is replaced by a new empty one. If creation fails, it creates the parent
	 * directories and retries once; if that fails too, it returns a File with an empty path.
	 */
	public File createFile(String filename) {
		String filePath = this.getFileRootPath();
		if (filename.startsWith("./"))
			filename = filename.substring(2);
		File file;
		if (filename.startsWith("/"))
			file = new File(filename);
		else
			file = new File(filePath + filename);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (Exception e) {

			try {
				String parentPath = file.getParent();
				File pfile = new File(parentPath);
				pfile.mkdirs();
				file.createNewFile();
			} catch (Exception e2) {
				file = new File("");
			}

		}
		return file;
	}

	private String mSdCardPath_ = "";

	/**
	 * Cached after the first non-empty result. When the external storage path is empty or
	 * unreadable, the first match of the sibling scan replaces it. If there is no match, the
	 * unreadable path is kept and returned.
	 */
	public String getmSdCardPath() {

		if (mSdCardPath_ != null && mSdCardPath_.length() > 0) {
			return mSdCardPath_;
		}

		mSdCardPath_ = Environment.getExternalStorageDirectory().getAbsolutePath();
		if ((TextUtils.isEmpty(mSdCardPath_)) || (!new File(mSdCardPath_).canRead())) {
			File sdcardDir = new File(mSdCardPath_);
			File parent = sdcardDir.getParentFile();

			// look for a readable sibling directory whose name contains "sd"
			File[] files = parent == null ? null : parent.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().indexOf("sd") >= 0;
				}
			});
			if (files == null) {
				files = new File[0];
			}

			for (File f : files) {
				String tempSdCardPath = f.getAbsolutePath();
				if ((tempSdCardPath != null) && (!TextUtils.isEmpty(tempSdCardPath))
						&& (f.canRead())) {
					mSdCardPath_ = tempSdCardPath;
					break;
				}
			}
		}

		return mSdCardPath_;
	}

	public void setRecordPath(String path) {
		recordPath_ = path;
	}

	private void getDeviceInfo() {
		// Only queried while imsi is empty, so a device without a subscriber id queries again at
		// every recording.
		if (imsi == null || imsi.length() <= 0) {
			TelephonyManager tm = (TelephonyManager) mContext_.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
			if (imsi == null) {
				imsi = "";
			}
		}
	}

	/**
	 * Passes year, month (1–12), day, hour (0–23), minute, second and millisecond in that order,
	 * so fmt must use them positionally.
	 */
	public String getFmtDateTime(String fmt) {

		Calendar cd = Calendar.getInstance();
		int YY = cd.get(Calendar.YEAR);
		int MM = cd.get(Calendar.MONTH) + 1;
		int DD = cd.get(Calendar.DAY_OF_MONTH);
		int HH = cd.get(Calendar.HOUR_OF_DAY);
		int NN = cd.get(Calendar.MINUTE);
		int SS = cd.get(Calendar.SECOND);
		int MI = cd.get(Calendar.MILLISECOND);
		return String.format(fmt, YY, MM, DD, HH, NN, SS, MI);

	}

	public interface OnFinishedRecordListener {
		public void onFinishedRecord(String audioPath);
	}

	/**
	 * Synchronized on this view, the lock the polling thread reads the recorder under, so that
	 * thread cannot poll while the recorder is stopped and released.
	 */
	private synchronized void stopRecording() {
		try {
			if (thread != null) {
				thread.exit();
				thread = null;
			}
			if (recorder != null) {
				// stop throws if nothing was captured. Any such failure is only logged; the recorder
				// is released either way.
				try {
					recorder.stop();
				} finally {
					recorder.release();// 释放资源
					recorder = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private class ObtainDecibelThread extends Thread {

		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		@Override
		public void run() {
			
			while (running) {
				try {
					// Sleeps before the first poll, so the first level arrives about 200 ms after
					// start. An interrupt only cuts the sleep short.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int x;
				// Checked and polled under the lock that stopRecording holds while it releases.
				synchronized (RecordImageView.this) {
					if (recorder == null || !running) {
						break;
					}
					x = recorder.getMaxAmplitude();
				}
				if (x != 0) {
					// Converts the amplitude to 10·log10. For example, x = 1000 gives 30, which is
					// level 1, and x = 32767 gives 45, which is level 4. A zero amplitude sends
					// nothing.
					int f = (int) (10 * Math.log(x) / Math.log(10));
					Log.e("", "============ amp = " + f );
					
					if ( f < 26 )
						volumeHandler.sendEmptyMessage(0);
					else if ( f >= 26 && f < 34 )
						volumeHandler.sendEmptyMessage(1);
					else if ( f >= 34 && f < 40 )
						volumeHandler.sendEmptyMessage(2);
					else if ( f >= 40 && f < 42 )
						volumeHandler.sendEmptyMessage(3);
					else
						volumeHandler.sendEmptyMessage(4);
					
				}
			}
		}
	}

}
