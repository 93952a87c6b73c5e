/*
 * Producer for the HxPlayData ring: the constructor links to a voice server, and run() polls
 * playBack every 20 ms for one block. It writes each received block straight to the AudioTrack and
 * also copies it into the ring. The loop ends when stop() clears the flag, or at once if the link
 * failed, and then closes the server.
 */
package com.aldenex.app.weiqianbi;

import android.media.AudioTrack;
import android.util.Log;

public class HxPlayThread implements Runnable{
	private static String TAG="HxPlayThread";
	AudioTrack trackplayer;
	volatile boolean onRun=true;
	int bufsize;
	boolean connected=false;
	public HxTeamSpeakJni ts;
	private static int TS_LINK_SERVER_OK =0;
	private static int TS_PLAY_DATA_OK=1;
	private HxPlayData mData;
	
	public HxPlayThread(AudioTrack mtrackplayer,HxPlayData hxdata){
		trackplayer=mtrackplayer;
		mData = hxdata;
		ts = new HxTeamSpeakJni();
		int retval=ts.linkServer("203.0.113.20", 8080, "secret");
		Log.v(TAG,"linkServer"+retval);
		if(retval==TS_LINK_SERVER_OK){
			connected=true;
			retval=ts.getNumberOnline();
			Log.v(TAG,"users:"+retval);
		}
	}
	
	public void stop() {
		onRun=false;
	}

	@Override
	public void run() {
		Log.v(TAG,"Thread run");
		int retval;
		// Twice the block size, though each call asks for only one block.
		short []sound = new short[mData.getBlockSize()*2];
		while(onRun && connected)
		{
			retval=ts.playBack(sound,mData.getBlockSize());
		
			// Any other return code writes nothing and leaves the ring untouched.
			if(retval == TS_PLAY_DATA_OK){
					trackplayer.write(sound,0,mData.getBlockSize());
					mData.setTSFinished(sound);	
					Log.v(TAG,"read finished");
			}

			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}
		ts.closeServer();
		Log.v(TAG,"thread close");
	}
}
