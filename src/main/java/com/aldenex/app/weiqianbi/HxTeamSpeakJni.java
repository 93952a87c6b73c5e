package com.aldenex.app.weiqianbi;

/**
 * JNI binding to the native voice client.
 */
public class HxTeamSpeakJni {
	static {
		// Runs once when the class loads; without the library, that load fails before any native
		// call.
		System.loadLibrary("hxteamspeak");
	}

	// 0 when the server accepts the link
	public native int linkServer(String server, int port, String password);

	public native int getNumberOnline();

	// 1: n samples copied into data, -1: not yet received
	public native int playBack(short[] data, int n);

	public native void closeServer();

	public native String getError(int code);
}
