/*
 * Single-thread player: the constructor links to a voice server, and run() repeatedly fetches one
 * AudioTools-sized chunk by playBack. It writes that chunk, or an equal-length silent buffer, to
 * the AudioTrack and then sleeps out the rest of the AudioTools period. It also holds ts.wav on
 * external storage open for the run. Once stop() clears the volatile flag, the loop ends, closes
 * the file and the server link, and stops the track.
 */
package com.aldenex.app.weiqianbi;

import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

public class HxPlayOneThread implements Runnable{
	private static String TAG="HxPlayOneThread";
	AudioTrack trackplayer;
	private int bufsize;
	volatile boolean onRun=true;
	boolean connected=false;
	public HxTeamSpeakJni ts;
	
	private static int TS_LINK_SERVER_OK =0;

	private static int TS_PLAY_DATA_NODATA=-1;
	private static int TS_PLAY_DATA_OK=1;
	
	public HxPlayOneThread(AudioTrack mtrackplayer, int mbufsize) {
		trackplayer=mtrackplayer;
		// Stored as one fifth of the given size; run() sizes its buffers from AudioTools instead.
		bufsize = mbufsize/5;
		ts = new HxTeamSpeakJni();
		int retval=ts.linkServer("203.0.113.10", 9982, "secret");
		Log.v(TAG,"linkServer"+retval);
		if(retval == TS_LINK_SERVER_OK){
			connected=true;
			retval=ts.getNumberOnline();
			Log.v(TAG,"users:"+retval);
		}
	}
	
	@Override
	public void run() {
		FileChannel fc=null;
		String fname=Environment.getExternalStorageDirectory().getAbsolutePath()+"/ts.wav";
		try {
		 fc=new FileOutputStream(fname).getChannel();
		int retval;
		// Sized at run time, so AudioTools.init() must already have run or these arrays are empty.
		short []sound=new short[AudioTools.getDataSize()];
		short []nodata=new short[AudioTools.getDataSize()];

		Log.v(TAG,"xxx:"+onRun+":"+connected);
		while(onRun){
			// Without a successful link the loop ends at once and falls through to the cleanup
			// below.
			if (!connected) break;
			retval=ts.playBack(sound,AudioTools.getDataSize());
			Date mytime=new Date();
			// The timestamp is taken after playBack, so only the duration of the write shortens
			// the sleep below.
			long s1=mytime.getTime();
			
			if(retval == TS_PLAY_DATA_OK){
				trackplayer.write(sound, 0, AudioTools.getDataSize());
			}else if(retval == TS_PLAY_DATA_NODATA){
				trackplayer.write(nodata, 0, AudioTools.getDataSize());
			}else{
				Log.v(TAG,"No Data,Skip:"+retval);
			}
			try {
				Date mytime1=new Date();
				long  s2=mytime1.getTime();
				long  s3=s2-s1;
				Log.v(TAG,"Call DATA:"+s3);
				if(s3>=0){					
				// With the 500 ms period, a 120 ms write gives a 380 ms sleep. A write longer than
				// the period makes the argument negative, so sleep throws and the empty catch
				// moves straight on to the next fetch.
				Thread.sleep(AudioTools.getTimer()-s3);
				}
			} catch (Exception e) {
			}
		}
		fc.close();
		ts.closeServer();
		trackplayer.stop();
		}catch(Exception e){
			Log.v(TAG,"thread",e);
		};
		
		Log.v(TAG,"thread finished1:"+fname);
	}

	public void stop() {
		onRun=false;
	
	}
	
}
