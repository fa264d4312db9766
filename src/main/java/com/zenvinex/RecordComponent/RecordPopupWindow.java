/*
 * Draws the recording popup: a volume icon and a tip text on a transparent, wrap-sized, focusable
 * window. Each new instance overwrites the static imgView, tipMsgText and popWindow that
 * ShowVolumeHandler works on, so the handler acts on the most recently built popup.
 */
package com.zenvinex.RecordComponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvinex.RecordComponent.stub.ResManager;

@SuppressWarnings("deprecation")
public class RecordPopupWindow extends PopupWindow
{
	/**
	 * Must be set by a constructor before the handler receives its first message.
	 */
	static ImageView imgView = null;
	static TextView tipMsgText = null;
	static RecordPopupWindow popWindow = null;
	/**
	 * Indexed by volume level 0–4 and resolved when the class is initialised, so ResManager must
	 * be ready by then.
	 */
	private static int[] res = new int[] {
			ResManager.getInstance().getResourcesIdentifier("R.drawable.record_icon_voice_big_2"),
			ResManager.getInstance().getResourcesIdentifier("R.drawable.record_icon_voice_big_3"),
			ResManager.getInstance().getResourcesIdentifier("R.drawable.record_icon_voice_big_4"),
			ResManager.getInstance().getResourcesIdentifier("R.drawable.record_icon_voice_big_5"),
			ResManager.getInstance().getResourcesIdentifier("R.drawable.record_icon_voice_big_6") };
	private View popview;

	public RecordPopupWindow(Context context, RecordComponent mCom)
	{
		super(context);
		popWindow = this;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popview = inflater.inflate(ResManager.getInstance().getResourcesIdentifier("R.layout.record_popwindowlayout"), null);// 引入窗口配置文件
		imgView = (ImageView) popview.findViewById(ResManager.getInstance().getResourcesIdentifier("R.id.record_recording_img") );
		tipMsgText = (TextView) popview.findViewById(ResManager.getInstance().getResourcesIdentifier("R.id.record_tip_msg") );
		// With no component or an empty recordTip, the layout's own text stays.
		if ( mCom != null && mCom.recordTip != null && mCom.recordTip.length() > 0 ){
			tipMsgText.setText( mCom.recordTip );
		}
		

		// 设置PopupWindow的View
		this.setContentView(popview);
		// 设置PopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置PopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置PopupWindow弹出窗体可获得焦点
		this.setFocusable(true);

		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置PopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);

	}

	/**
	 * Created without a Looper argument, so it binds to the looper of the creating thread.
	 * RecordImageView creates it in its constructor, so levels sent from the polling thread are
	 * handled on that thread, where the views may be changed.
	 */
	public static class ShowVolumeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Shows the too-short icon and text, then dismisses the popup it showed them in after
			// 500 ms, even when a newer popup has opened since.
			// That dismissal also stops recording through the dismiss listener.
			if (msg.what == RecordImageView.RECORDTIMESHORT) {
				imgView.setImageResource(ResManager.getInstance().getResourcesIdentifier("R.drawable.record_icon_alent") );
				tipMsgText.setText("说话时间太短");
				final RecordPopupWindow shortPopWindow = popWindow;
				tipMsgText.postDelayed( new Runnable() {
					
					@Override
					public void run() {
						
						shortPopWindow.dismiss();
					}
				}, 500);
			}else{
				// msg.what must be a level from 0 to 4 here; level 4 shows
				// record_icon_voice_big_6.
				imgView.setImageResource(res[msg.what]);
			}
		}
	}

	
}
