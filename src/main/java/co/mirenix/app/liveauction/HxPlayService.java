/*
 * Bound service that plays a stereo 16-bit PCM stream through an AudioTrack fed by an HxPlayTimer.
 * It keeps an ongoing notification posted while playing and stops playback when a call rings or is
 * answered. Clients bind, take the instance from SimpleBinder, and call Play, stop and
 * getPlayStatus on it directly. PlayStatus starts at None; Play moves it to Playing and stop moves
 * it to Mute. onDestroy stops playback and unregisters the call listener.
 */
package co.mirenix.app.liveauction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.mirenix.app.R;

import com.aldenex.app.weiqianbi.AudioTools;
import com.aldenex.app.weiqianbi.HxPlayTimer;

/**
 * 音频播放服务，播放时显示常驻通知，来电时停止播放
 */
public class HxPlayService extends Service {
	
    /**
     * 日志输出标记
     */
	private static String TAG = "HxPlayService";

	/**
	 * Created in onCreate and returned by every onBind, so bound clients in this process reach the
	 * service instance.
	 */
	public SimpleBinder sBinder;
	Context context;
	PhoneStateListener listener;
	
	private static final int HX_NOTIFY_ID = 1;
	/**
	 * Only Play (to Playing) and stop (to Mute) change this, so after the first stop it never
	 * returns to None.
	 */
	private int PlayStatus = PlayStatusNone;
	public static final int PlayStatusNone = 0;
	public static final int PlayStatusPlaying = 1;
	public static final int PlayStatusMute = 2;

	/**
     * 属性：入口URL
     */
    private String mMainPage;
    
    /**
     * Minimum buffer size, passed both to AudioTools.init and to the AudioTrack constructor.
     */
    private int bufsize = 0;
    // 属性：播放器
    AudioTrack trackplayer;
    // 播放主线程
    HxPlayTimer tp;
    
    
	/**
	 * Stores m only on the first call and returns true; later calls return false and leave the
	 * value unchanged.
	 */
	public boolean setMainPage( String m){
        if( mMainPage == null){
            mMainPage = m;
            return true;
        }
        return false;
    }
    public void onCreate() {
		super.onCreate();
		Log.v(TAG, "Service onCreate");
		sBinder = new SimpleBinder();
		
		context = getApplicationContext();
		// Phone Status
		if( listener == null){
			listener = new PhoneStateListener(){
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					super.onCallStateChanged(state, incomingNumber);
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						Log.v(TAG,"call finish");
						break;
					// Ringing and off-hook both stop playback, but only while it is Playing. The
					// IDLE case does not resume it, so the status stays Mute until a client calls
					// Play.
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Log.v(TAG,"call in");
						if( PlayStatus == PlayStatusPlaying)
							stop();
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						Log.v(TAG,"call ring");
						if( PlayStatus == PlayStatusPlaying)
							stop();
					}
				}
			};
			TelephonyManager manager = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);  
			manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);  
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Serice onBind");
		Log.v(TAG, "get connection");
		return sBinder;
	}
	public int getPlayStatus(){
		return PlayStatus;
	}
	/**
	 * Proceeds only from None or Mute. When already Playing it returns without change, and any
	 * other status is logged. Each start builds a new AudioTrack, which relies on stop having
	 * released the previous one.
	 */
	public void Play(){
		if( PlayStatus != PlayStatusNone && PlayStatus != PlayStatusMute )
		{
			switch( PlayStatus ){
			case PlayStatusPlaying:
				break;
			default:
				Log.v(TAG, "Unsupported PlayStatus:" + PlayStatus);
			}
			return;
		}
        // The smallest buffer AudioTrack accepts for AudioTools.AudioHzShort in stereo 16-bit.
        // AudioTools is initialised with it before the track exists.
        bufsize = AudioTrack.getMinBufferSize(AudioTools.AudioHzShort,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTools.init(bufsize);
        Log.v(TAG, "bufsize:" + bufsize);

        trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC,
            AudioTools.AudioHzShort, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);

        // The track is started before the HxPlayTimer is created on it, so data written in stream
        // mode plays at once.
        trackplayer.play();

        tp = new HxPlayTimer(trackplayer);
        tp.play();

        // The status changes only after the track and timer are running; then the notification is
        // posted.
        PlayStatus = PlayStatusPlaying;
        CreateInform();
	}
	/**
	 * Sets Mute even when nothing was playing. Nulling both objects lets the next Play build new
	 * ones and makes repeated calls harmless.
	 */
	public void stop(){
		PlayStatus = PlayStatusMute;
		if( tp != null){
			tp.stop();
			tp = null;
		}
		if( trackplayer != null){
			trackplayer.stop();
			trackplayer.release();
			trackplayer = null;
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(HX_NOTIFY_ID);
	}
	public void onDestroy(){
		stop();
		((TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(HX_NOTIFY_ID);
	}

	/**
	 * Local binder that hands out the enclosing service object.
	 */
	public class SimpleBinder extends Binder{
		public HxPlayService getService(){
			return HxPlayService.this;
		}
	}
	/**
	 * Posts an ongoing notification that does not auto-cancel, under HX_NOTIFY_ID. Reposting
	 * replaces it, and stop cancels it. Tapping it opens MainActivity.
	 */
	public void CreateInform(){
		Log.v(TAG, "NotificationManager Add");
		NotificationManager mNf = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder( this);
		builder.setContentTitle(getResources().getString(R.string.notify_play_title))
		.setContentText(getResources().getString(R.string.notify_play_text))
		.setContentIntent(getDefaultIntent(64))
		.setTicker(getResources().getString(R.string.notify_play_ticker))
		.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT)
		.setAutoCancel(false).setOngoing(true)
		.setSmallIcon(R.drawable.ic_launcher);
		mNf.notify(HX_NOTIFY_ID, builder.build());
	}
	public PendingIntent getDefaultIntent(int flags){
		// Request code 1 and the caller's flags go straight to PendingIntent.getActivity.
		return PendingIntent.getActivity(this, 1, new Intent( context, MainActivity.class), flags);
	}
}
