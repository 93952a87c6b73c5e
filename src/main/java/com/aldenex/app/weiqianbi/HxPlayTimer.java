/*
 * Timer-driven player: the constructor links to the voice server named by HxPlayConfig. play()
 * then schedules a task that, every AudioTools period, fetches one chunk by playBack and writes
 * it, or a silent chunk, to the AudioTrack. stop() cancels the timer and closes the link. The
 * buffers are sized when the object is built, so AudioTools.init() must come first.
 */
package com.aldenex.app.weiqianbi;

import android.media.AudioTrack;
import android.util.Log;

import co.mirenix.app.liveauction.HxPlayConfig;

import java.util.Timer;
import java.util.TimerTask;

public class HxPlayTimer {
	private static String TAG="HxPlayTimer";
	AudioTrack trackplayer;
	/**
	 * data0 is never written, so it stays all zero and serves as the silent chunk.
	 */
	short data[]=new short [AudioTools.getDataSize()];
	short data0[]=new short[AudioTools.getDataSize()];
	int bufsize;
	boolean onConnection=false;
	public HxTeamSpeakJni ts;
	private MyTimerTask mTimerTask;
	private Timer mTimer ;
	
	public HxPlayTimer(AudioTrack mtrackplayer){
		trackplayer=mtrackplayer;
		ts = new HxTeamSpeakJni();
		bufsize=AudioTools.getDataSize();
				
		HxPlayConfig config=HxPlayConfig.getConfig();
		int retval=ts.linkServer(config.getHxVoiceServer(), config.getHxVoicePort(), config.getHxVoicePass());
		Log.v(TAG,"linkServer"+retval);
		// Only a return of 0 counts as connected; otherwise play() just logs and schedules
		// nothing.
		if(retval==0){
			onConnection=true;
			Log.v(TAG,"Connectioned OK");
		}else{
			Log.v(TAG,"Connection Error: "+ts.getError(0));
			onConnection=false;
		}
	}
	
	public void play(){
		if(onConnection){
			mTimerTask=new MyTimerTask();
			mTimer=new Timer();
			// The first tick runs at once and each later one follows the previous by the period
			// (500 ms after init). The schedule is fixed-delay, so slow writes push later ticks
			// back.
			mTimer.schedule(mTimerTask, 0,AudioTools.getTimer());
			Log.v(TAG,"Start Playing");
		}else{
			Log.v(TAG,"Service Connect Failed");
		}
	}
	
	/**
	 * Closes and nulls ts; play() cannot be reused afterwards.
	 */
	public void stop() {
		if(mTimer!=null){
			mTimer.cancel();
		}
		if(ts!=null){
			ts.closeServer();
			ts=null;
		}
	}

	class MyTimerTask extends TimerTask{
		public MyTimerTask() {
		}

		@Override
		public void run() {
			// A tick still in progress when stop() closed the link writes nothing.
			HxTeamSpeakJni link=ts;
			if(link==null)return;
			// Return codes other than the two handled below leave the track unwritten for this
			// tick.
			int retval=link.playBack(data, bufsize);
			// 1: data received, -1: no data, play silence
			if(retval == 1){
				trackplayer.write(data, 0, bufsize);
			}else if(retval == -1){
				trackplayer.write(data0, 0, bufsize);
			}
		}
		
	}
	
}
