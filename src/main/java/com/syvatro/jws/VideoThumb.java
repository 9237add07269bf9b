/*
 * Writes a JPEG thumbnail of a video in the app's private files directory, and forwards reload,
 * exit and script requests to the MainActivity given at construction. Both file names are resolved
 * against that directory, read once in the constructor.
 */
package com.syvatro.jws;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.FileOutputStream;

public class VideoThumb {

	String rootPath;
	MainActivity mainActivity;

	public VideoThumb(MainActivity _mainActivity) {
		mainActivity = _mainActivity;
		rootPath = mainActivity.getFilesDir().toString();
	}

	public void createVideoThumb(String videoFileName, String thumbFileName) {
		
		long frameTime = 15 * 1000 * 1000; //15 sec in microseconds, used for videos of 20 sec or longer
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
                retriever.setDataSource(rootPath +"/"+ videoFileName);
                // Duration in milliseconds
                long duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                Log.d("VideoThumb", "Duration: " + duration);
                // Short videos: take the frame at half the duration (converted to microseconds)
                Bitmap bitmap = retriever.getFrameAtTime((duration < 20000) ? 1000 * (duration / 2) : frameTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                FileOutputStream out = new FileOutputStream(rootPath +"/"+ thumbFileName);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();

        }catch (Exception e) {
                e.printStackTrace();
              
        } finally {
                try {
                        retriever.release();
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }
		
    }

	public void ready() {
	}
    public void reload() {
    	//Reload webview
    	mainActivity.reloadWebView();
    }

    public void exitapp() {
        mainActivity.callFinish();
    }

    public void execjs( String jsstring) {
    	mainActivity.execJs(jsstring);
    }
}
