/*
 * Fetches the voice server host, port and password over an HTTP GET from the URL that
 * AuctionConfig supplies, and keeps them in one lazily built static instance. getConfig builds the
 * instance, and the private constructor does the blocking request. The constructor reads the body
 * through readStream and fills the three fields from the JSON keys "ip", "port" and "macpwd". Any
 * failure is printed and swallowed, which leaves the fields at their defaults: null strings and
 * port 0.
 */
package co.mirenix.app.liveauction;

import android.util.Log;

import co.mirenix.liveauction.app.AuctionConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class HxPlayConfig {
    /**
     * 日志输出标记
     */
    private static final String TAG = "HxPlayConfig";
    /**
     * Shared instance that getConfig replaces whenever its password field is null.
     */
    private static HxPlayConfig config = null;

    private String HxVoiceServer;
    private int HxVoicePort;
    private String HxVoicePass;

    public static HxPlayConfig getConfig(){
        // A config that could not be read is read again on the next call.
        if (config == null || config.HxVoicePass == null) {
            config = new HxPlayConfig();
        }
        return config;
    }
    /**
     * 从服务器读取语音配置内容
     */
    private HxPlayConfig(){
		HttpURLConnection conn = null;
		try {
			URL url = new URL(AuctionConfig.getVoiceConfigUrl());
			conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is bounded, at 5000 ms.
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			// Any status other than 200 leaves every field unset, so HxVoicePass stays null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn.getInputStream();
				byte[] data = readStream(inStream);
				// The body is decoded with the platform default charset.
				JSONObject jsonobj = new JSONObject(new String(data));
				HxVoiceServer = jsonobj.getString("ip");
				HxVoicePort = jsonobj.getInt("port");
				// Fields are filled in order. If "macpwd" is missing, getString throws after
				// server and port are already set, and the password stays null.
				HxVoicePass = jsonobj.getString("macpwd");
				Log.v(TAG, "HxVoiceServer:" + HxVoiceServer + ";HxVoicePort:" + HxVoicePort);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs whether the request succeeded or threw, so the connection is always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams. It
     * handles a body of any length, including an empty one.
     */
    private  byte[] readStream(InputStream inStream) throws Exception{
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while( (len=inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

	/**
	 * 获取 HxVoicePort
	 * 
	 * @return HxVoicePort HxVoicePort
	 */
	public int getHxVoicePort() {
		return HxVoicePort;
	}

	/**
	 * 获取 HxVoiceServer
	 * 
	 * @return HxVoiceServer HxVoiceServer
	 */
	public String getHxVoiceServer() {
		return HxVoiceServer;
	}

	/**
	 * 获取 HxVoicePass
	 * 
	 * @return HxVoicePass HxVoicePass
	 */
	public String getHxVoicePass() {
		return HxVoicePass;
	}

}
