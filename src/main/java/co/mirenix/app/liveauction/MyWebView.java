/*
 * A WebView subclass that, on every constructor path, applies one fixed set of WebSettings and
 * sizes a horizontal distance threshold from the screen width. It also keeps helpers around a
 * VelocityTracker for measuring horizontal speed, and a slot for an OnUserBack listener that
 * receives a WebView and a URL.
 */
package co.mirenix.app.liveauction;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MyWebView extends WebView{
	
	public final static String TAG="MyWebView";
	Context mContext;
	
	/**
	 * Not final: each init() overwrites this shared static, so the most recently constructed view
	 * sets the threshold for every instance.
	 */
	private static int XDISTANCE_MIN = 150;
	private static final int XSPEED_MIN = 200;

	private float xDown;
	private float xMove;

	
	private float yDown;
	private float yMove;
	
	private VelocityTracker mVelocityTracker;
	
	private OnUserBack mOnUserBack;

	public OnUserBack getOnUserBack(OnUserBack oux){
		return mOnUserBack;
	}
	public void setOnUserBack(OnUserBack mon){
		mOnUserBack=mon;
	}

	public MyWebView(Context context) {
		super(context);
		mContext=context;
		init();
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		init();
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext=context;
		init();
	}
	
	private void init(){
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings msetting= getSettings();
		msetting.setJavaScriptEnabled(true);
		msetting.setSaveFormData(false);
		msetting.setSupportZoom(false);
		msetting.setGeolocationEnabled(true);
		msetting.setSupportMultipleWindows(true);
		msetting.setLoadsImagesAutomatically(true);

		//for meta tag viewport
		msetting.setUseWideViewPort(true); //自适应分辨率
		msetting.setLoadWithOverviewMode(true);  //自适应屏幕
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Two thirds of the screen width in pixels, using integer division; a 1080-pixel-wide
		// display gives 1080 * 2 / 3 = 720.
		XDISTANCE_MIN = dm.widthPixels * 2 / 3;
		Log.v(TAG, "MoveLimit:" + XDISTANCE_MIN);

	}
	
	private void createVelocityTracker(MotionEvent event) {
        if (mVelocityTracker == null) {  
               mVelocityTracker = VelocityTracker.obtain();
        }  
        mVelocityTracker.addMovement(event);
	}
	
	/**
	 * Must follow createVelocityTracker(), because with no tracker the recycle call dereferences
	 * null. Nulling the field lets the next createVelocityTracker() obtain a fresh one.
	 */
	private void recycleVelocityTracker() {
		mVelocityTracker.recycle(); 
		mVelocityTracker = null;
	}
	
	private int getScrollVelocity() {
        // Units of 1000 give pixels per second. Taking the absolute value drops the direction, so
        // leftward and rightward motion at equal speed return the same number.
        mVelocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) mVelocityTracker.getXVelocity();
        return Math.abs(velocity);
	}

	
	public static interface OnUserBack{
		public void onUserBack(WebView webview,String url);
	}

}
