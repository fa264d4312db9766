/*
 * Hosts the inflated record layout and wires its RecordImageView to the component, the record path
 * and the icon. The owner calls setPath before initRelayoutView, since initialisation copies
 * recordPath into the image view and a later setPath does not reach it.
 */
package com.zenvinex.RecordComponent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvinex.RecordComponent.stub.ResManager;

public class RecordComponentLayout extends RelativeLayout
{
	private Context mContext_;
	private RecordImageView imgView;
	RecordPopupWindow popWindow;
	String imsi = "";
	String recordPath = "";
	
	public RecordComponentLayout( Context context )
	{
		super(context);
		mContext_ = context;
	}
	
	/**
	 * Inflates record_layout, adds it wrap-sized, and looks up the view with id
	 * record_recording_img, which the cast requires to be a RecordImageView. Each call adds
	 * another copy of the layout, so it is meant to run once.
	 */
	@SuppressWarnings("deprecation")
	public void initRelayoutView(RecordComponent component)
	{
		LayoutInflater layoutInf = LayoutInflater.from(mContext_);
		View currView = layoutInf.inflate(
				ResManager.getInstance().getResourcesIdentifier("R.layout.record_layout"), null);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		this.addView(currView, params);
		
		
		imgView = (RecordImageView) currView.findViewById(ResManager.getInstance().getResourcesIdentifier("R.id.record_recording_img") );
		Drawable bmd = null;
		
		if ( component.src != null && component.src.length() > 0 ){
			bmd = ResManager.getInstance().getResource( component.src );
		}
		// Uses the built-in voice icon when src is empty or ResManager gives no drawable for it.
		if ( bmd == null ){
			bmd = mContext_.getResources().getDrawable(ResManager
					.getInstance().getResourcesIdentifier("R.drawable.record_icon_voice"));
		}
		imgView.setBackgroundDrawable( bmd );
		imgView.setRecordPath(recordPath);
		imgView.setComponent(component);
	}
	
	public void setPath( String path){
		recordPath = path;
	}
}
