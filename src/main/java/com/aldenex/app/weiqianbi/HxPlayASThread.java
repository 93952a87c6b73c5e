/*
 * Consumer side of the HxPlayData ring: it repeatedly takes the oldest filled block, writes it to
 * the AudioTrack and frees the slot until stop() clears the volatile flag. It then stops and
 * releases the track, which cannot be used afterwards.
 */
package com.aldenex.app.weiqianbi;

import android.media.AudioTrack;
import android.util.Log;

public class HxPlayASThread implements Runnable{
	private static String TAG="HxPlayASThread";
	AudioTrack trackplayer;
	HxPlayData mData;
	volatile boolean run=true;
	public HxPlayASThread(AudioTrack mtrackplayer,HxPlayData hxdata){
		trackplayer=mtrackplayer;
		mData=hxdata;
	}
	
	public void stop(){
		run =false;
	}

	@Override
	public void run() {
		int bi;
		while(run){
		bi = mData.getReadPosition();
		if(bi >= 0 )
		{
		// Block index times block size gives the offset into the shared array; block 3 of
		// 1000-sample blocks starts at 3000.
		trackplayer.write(mData.getData(), bi*mData.getBlockSize(),mData.getBlockSize());
		mData.setASFinished();
		}
		Log.v(TAG,"write finished");	
		}
		trackplayer.stop();
		trackplayer.release();
	}
	
}
