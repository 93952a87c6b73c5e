/*
 * Streams a file's bytes into an AudioTrack in fixed-size chunks until end of file, after skipping
 * a given number of leading bytes. Whether the file is missing, read fully or fails with an I/O
 * error, the track is then stopped and released, so each AudioTrack serves one run.
 */
package com.aldenex.app.weiqianbi;

import android.media.AudioTrack;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HxPlayWaveFile implements Runnable{
	private int myBAskip;
	private int mbufsize;
	private String mFileName;
	private AudioTrack mAudioTrack;
	
	private static String TAG="HxPlayWaveFile";
	
	public HxPlayWaveFile(String WaveFileName,int BAskip,AudioTrack myAudio,int bufsize){
		
		mFileName=WaveFileName;
		myBAskip=BAskip;
		mAudioTrack=myAudio;
		mbufsize=bufsize;
	}
	@Override
	public void run() {
		File myFile=new File(mFileName);
		// Half of bufsize is used as the byte chunk size, e.g. 4096 reads 2048 bytes at a time.
		int mlen=mbufsize/2;
		if(myFile.exists()){
        byte[] mybytearray = new byte[mlen];
        int readlen=mlen;
        DataInputStream dis;
		try {
			FileInputStream fis = new FileInputStream(mFileName);
			dis = new DataInputStream(fis);
			// skipBytes may skip fewer bytes than asked if the file is shorter.
			dis.skipBytes(myBAskip);
	        // read returns -1 only at end of file; a short final read writes just the readlen
	        // bytes it got.
	        while((readlen = dis.read(mybytearray,0, mlen))>-1){
	        	mAudioTrack.write(mybytearray, 0, readlen);
	       		}
	        dis.close();
	        fis.close();
	        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	}else{
    		Log.v(TAG,"Can't Found File"+mFileName);
    	}
        mAudioTrack.stop();
        mAudioTrack.release();
		Log.v(TAG,"Play Finished");
	
	}
}
