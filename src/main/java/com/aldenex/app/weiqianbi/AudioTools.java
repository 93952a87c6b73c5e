/*
 * Static holder for playback sizing. init() fixes the samples per call and the call period that
 * the playback classes read through the getters.
 */
package com.aldenex.app.weiqianbi;

import android.util.Log;

public class AudioTools {
	public final static int AudioHzShort = 48000;
	public final static int CallTimesPerSecond = 2;
	private static int DataSizeShort;
	private static int DataTimeMS;
	private static int bufsizebyte;

	private final static String TAG = "AudioTools";
	/**
	 * Must run before any caller sizes arrays from getDataSize(); until then both getters return
	 * 0. The result is 48000 + 100 = 48100 samples per call and a 500 ms period, and the argument
	 * is only stored.
	 */
	public static void init(int bufsizegbyte) {
		bufsizebyte = bufsizegbyte;
		DataSizeShort = AudioTools.AudioHzShort;
		DataTimeMS = 500;
		DataSizeShort = DataSizeShort + 100;
		Log.v(TAG, "DataPerTimes:" + DataSizeShort + "\t PlayLong:"
				+ DataTimeMS);
	}
	public static int getDataSize() {
		return DataSizeShort;
	}
	public static int getTimer() {
		return DataTimeMS;
	}
}
