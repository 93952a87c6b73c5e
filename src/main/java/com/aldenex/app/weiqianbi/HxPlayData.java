/*
 * Fixed ring of ten equal blocks of 16-bit samples, shared between a producer that fills a block
 * and calls setTSFinished and a consumer that reads via getReadPosition and calls setASFinished.
 * positionTS and positionAS are the write and read block indexes. They are equal both when the
 * ring is empty and when it is full, so fullData tells the two apart. The index methods
 * synchronize on this object.
 */
package com.aldenex.app.weiqianbi;

import android.util.Log;

public class HxPlayData {
	private static String TAG="HxPlayData";
	private static int CACHE_FRAME_SIZE=10;
	private int cachesize;
	private int mbufsize;
	private boolean fullData=false;
	short[] music;
	short[] cache;
	int positionTS;
	int positionAS;

	public HxPlayData(int bufsize){
		// A constructor argument of 5000 gives blocks of 1000 samples and a 10000-sample ring.
		mbufsize = bufsize/5;
		cachesize = bufsize*CACHE_FRAME_SIZE;
		music = new short[mbufsize*CACHE_FRAME_SIZE];
		cache = new short[mbufsize];
		Log.v(TAG,"array:"+CACHE_FRAME_SIZE+":"+mbufsize);
	}
	
	public short[]getData(){
		return music;
	}
	public int getBlockSize(){
		return mbufsize;
	}
	private synchronized int getWritePosition(){
		if(positionTS==positionAS){
			if(fullData){
				return -1;
			}else{
				return positionTS;
			}
		}
		return positionTS;
	}
	/**
	 * Returns -1 when nothing is buffered, meaning the indexes are equal and the ring is not full.
	 */
	public synchronized int getReadPosition(){
		if(positionTS==positionAS){
			if(fullData){
				return positionAS;
			}else{
				return -1;
			}
		}
		return positionAS;
	}
	
	/**
	 * Returns the one shared scratch array, or null when the ring is full; every call hands out
	 * the same array.
	 */
	public short[] getTSAvailable(){
		int bi = getWritePosition();
		Log.v(TAG,"starti write:"+bi);
		if ( bi == -1){
			return null;
		}else{
			return cache;
		}
	}
	
	/**
	 * data must hold at least one block of samples. They are copied into slot positionTS, so slot
	 * 3 of 1000-sample blocks fills indices 3000 to 3999.
	 */
	public synchronized void setTSFinished(short[]data){
		for(int i=0;i < mbufsize;i++){
			music[positionTS*mbufsize+i]=data[i];
		}
		positionTS++;
		if(positionTS>=CACHE_FRAME_SIZE)positionTS=0;
		// When the writer catches the reader the ring is full.
		if(positionTS==positionAS){
			fullData=true;
		}
	}
	public synchronized void setASFinished(){
		positionAS++;
		fullData=false;
		if(positionAS >= CACHE_FRAME_SIZE)positionAS=0;
	}
	
}
