/*
 * Exposes a press-to-record voice widget as a Component. The host sends properties through set.
 * The first getView builds a RecordComponentLayout over a record directory. The recording view
 * later passes each saved file path back through onSavedCallBack, which runs a named JavaScript
 * function. src is read only while the layout is built, so it must be set before the first
 * getView; the other properties are read each time a recording starts or finishes.
 */
package com.zenvinex.RecordComponent;

import android.os.Environment;
import android.view.View;

import com.zenvinex.RecordComponent.stub.Component;

public class RecordComponent extends Component
{
	
	RecordComponentLayout layout;
	public int maxtime = 30;//max recoding time ,second, default value 30
	public int mintime = 2;//min recoding time ,second, default value 2
    public String src = "";//image for show
    public String savedcallback = "";//js function called with the saved file path
    private String recordPath = "";
    public String recordTip = "正在录音...";
    
	/**
	 * Builds the layout once and returns the same instance afterwards. When helper_getAbsolutePath
	 * gives null or empty, the path falls back to <external
	 * storage>/<projectName_>/data/tmp/record/. setPath must come before initRelayoutView, because
	 * initialisation copies the path into the image view.
	 */
	@Override
	public View getView() {
		if ( layout == null ){
			layout = new RecordComponentLayout( this.helper_getAndroidContext() );
			recordPath = helper_getAbsolutePath("sys:data/tmp/record");
			if ( recordPath == null || recordPath.length() <= 0){
				recordPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + this.projectName_ + "/data/tmp/record/";
			}
			
			layout.setPath(recordPath);
			layout.initRelayoutView( this );			
		}
	
		return layout;
	}

	/**
	 * With savedcallback "onSaved" and path /r/a.mp4 the script is "onSaved( '/r/a.mp4' ); ".
	 * Nothing runs while no callback name is set.
	 */
	public void onSavedCallBack( String filePath ){
		if ( this.savedcallback != null && this.savedcallback.length() > 0 ){
			String script = String.format("%s( '%s' ); ", this.savedcallback, filePath);	
			super.helper_callJsScript(script);
		}
	
	}
	@Override
	public void release() {
	
		
	}

	/**
	 * An unparsable mintime or maxtime resets to its default of 2 or 30. Unknown property names
	 * are ignored.
	 */
	@Override
	public void set(String propertyName, String value) {
		if ( propertyName.equals("src") )
			src = value;
		else if ( propertyName.equals("mintime") ){
			try{
				mintime = Integer.valueOf(value);
			}catch( Exception ex ){
				mintime = 2;
			}
		}else if ( propertyName.equals("maxtime") ){
			try{
				maxtime = Integer.valueOf(value);
			}catch( Exception ex ){
				maxtime = 30;
			}
		}else if ( propertyName.equals("savedcallback") ){
			savedcallback = value;
		}else if ( propertyName.equals("recording-tip") ){
			recordTip = value;
		}
	}

	@Override
	public String get(String propertyName) {
		return null;
	}

	@Override
	public String call(String command, String param1, String param2,
			String param3, String param4, String param5, String param6,
			String param7) {
		return null;
	}

}
