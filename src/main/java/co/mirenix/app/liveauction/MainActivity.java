/*
 * WebView screen for the auction site. Each navigation after the first page opens a new instance
 * of this activity for a result, and every instance shares the static top-page URL in MainPage.
 * onCreate binds to HxPlayService and loads SourceUrl or the main page. A child finishes with
 * "return" -1, so parents unwind until the top page, or with -2, so the parent reloads. After each
 * page load, a script sends the HTML to showSource. If the page carries the marker, playback
 * starts through ActivePlayShow, or is deferred with blNeedShowPlay until the service connects.
 * The play button shows the service status through doActionHandler messages.
 */
package co.mirenix.app.liveauction;

import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import co.mirenix.app.R;
import co.mirenix.liveauction.app.AuctionConfig;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Top-page URL shared by every instance in the process. It stays null until checkTop(String)
     * or setTop records one.
     */
    public static String MainPage = null;
    private static String TAG = "MainActivity";

    private Tracker mTracker;

    MyWebView mWebView;
    ImageButton mButtonPlay;
    Button mButtonStart;
    TextView mTextViewBack,mTextViewMain;
    private AnimationDrawable animationDrawable;

    private String curPage = null;
    private String curUrl;

    private HxPlayService mBoundService;
    private boolean isBind, blNeedShowPlay = false;
    
    private int Playi;
    private PhoneStateListener listener;
    
    /**
     * True only while no top page has been recorded.
     */
    public static boolean checkTop(){
    	if( MainPage == null)
    		return true;
    	else
    		return false;
    }
    /**
     * Set when the first child screen is opened; from then on setTop ignores calls, so MainPage is
     * frozen.
     */
    public static boolean blMainFinish;
    public static void setTopFinish(){
    	blMainFinish = true;
    }
    /**
     * The first call records url as top and returns false. Later calls return true only on an
     * exact string match, so a URL that differs only by a query string does not count as top.
     */
    public static boolean checkTop(String url){
    	if( MainPage == null){
    		MainPage = url;
    		return false;
    	}
    	else
    		if( MainPage.equals(url))
    			return true;
    		else
    		{
    			Log.v(TAG,"checkTop:" + MainPage +"#" + url);
    			return false;
    		}
    }
    public static void setTop( String path){
    	if(!blMainFinish)
    		MainPage = path;
    }
    @Override
    //创建时执行
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webView);
        // 播放
        mButtonPlay = findViewById(R.id.imgButtonPlay);
        mTextViewBack = findViewById(R.id.txtBack);
        mTextViewMain = findViewById(R.id.textViewMain);

		// BIND_AUTO_CREATE creates the service for the binding. mBoundService is filled later in
		// mConnection, so until then play clicks only log.
		Intent intent = new Intent(this, HxPlayService.class);
		bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
		isBind = true;
		// Muted sends message 1001, which resumes playback in the handler; Playing stops playback
		// and refreshes the icon; None does nothing.
		mButtonPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBoundService == null) {
					Log.v(TAG, "Can't Play.");
				} else {
					if (mBoundService.getPlayStatus() == HxPlayService.PlayStatusMute) {
						Message msg = new Message();
						msg.what = 1001;
						doActionHandler.sendMessage(msg);
					} else if (mBoundService.getPlayStatus() == HxPlayService.PlayStatusPlaying) {
						mBoundService.stop();
						UpdatePlayStatusShow();
					}
				}
			}
		});
        mWebView.setWebChromeClient(new WebChromeClient());
        // load javascript
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(),"local_obj");
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true); // 启用内置缩放控件
        webSettings.setSupportZoom(true); // 可以缩放
        webSettings.setSupportMultipleWindows(true);
        
        // Child screens get their URL in SourceUrl. curUrl keeps the starting URL for the reload
        // button in WebError.
        String sUrl = getIntent().getStringExtra("SourceUrl");
        if( sUrl == null)
        {
        	mWebView.loadUrl(AuctionConfig.getMainPageUrl());
        	curUrl = AuctionConfig.getMainPageUrl();
        }
        else
        {
        	mWebView.loadUrl(sUrl);
        	curUrl = sUrl;
        }

        mWebView.setOnUserBack(new MyWebView.OnUserBack() {
			@Override
			public void onUserBack(WebView view, String url) {
		    	// When no top page is recorded yet, this call records url as top; the result is
		    	// only logged.
		    	if( !checkTop(url) )
		    	{
		    		Log.v(TAG, "onUserBack");
		    	}
		    	else
		    		Log.v(TAG, "onUserBack no");
			}
		});
        mWebView.setWebViewClient(new WebViewClient() {
        	// Becomes true after this view's first onPageFinished and stays true. Navigations
        	// before that, such as redirects, load here; later ones open a new screen.
        	private boolean Finished = false;

            //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Log.v(TAG, "hitType:" + view.getOriginalUrl() + "//" + view.getUrl());
            	// An empty view means this is the first load, so the URL is recorded as top,
            	// unless frozen, and loaded in place.
            	if( view.getOriginalUrl() == null){
            		MainActivity.setTop(url);
            		view.loadUrl(url);
                	curPage = url;
            	}
            	else{
            		if(Finished){
	                	Log.v(TAG, "hitType Finished:" + view.getOriginalUrl() + " :: " + view.getUrl());
		            	// A link to the top page finishes this screen with -1. Each parent's
		            	// onActivityResult then reloads if it shows the top page, or finishes with
		            	// -1 itself.
		            	if( checkTop(url) )
		            	{
		            		Log.v(TAG,"Top:" + url);
		            		Intent it = new Intent();
		            		it.putExtra("return", -1);
		            		setResult(RESULT_OK, it);
		            		finish();
		            	}
		            	else{
		            		Log.v(TAG,url);
		                	Intent intent = new Intent(MainActivity.this, MainActivity.class);
		                	intent.putExtra("SourceUrl", url);
							startActivityForResult(intent, 0);
		                	// Freezes MainPage for every instance from now on.
		                	setTopFinish();
		            	}
            		}
            		else
            		{
                		Log.v(TAG, "code 302 open current page");
    	            	view.loadUrl(url);
    	            	curPage = url;
            		}
            	}
                // Returning true means WebView never navigates on its own; each URL is either
                // loaded explicitly or handed to a new screen.
                return true;
            }
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted");
				super.onPageStarted(view, url, favicon);
			}

			// Page Finished
            @Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished " + url);
            	// Sends the whole html innerHTML, wrapped in head tags, to showSource after every
            	// finished load, so the playback marker is checked on each page.
            	view.loadUrl("javascript:window.local_obj.showSource('<head>'+"
                        + "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            	Finished = true;
				super.onPageFinished(view, url);
			}
			
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){ 
            	// handle the error 
            	 Log.v(TAG, "onReceivedError:" + errorCode + " " + description); 
            	 String mockup=getString(R.string.error_web_msg) + errorCode ;
            	 // Only host-lookup failures show the dialog and replace the body; other error
            	 // codes are just logged.
            	 if(errorCode==ERROR_HOST_LOOKUP) 
            	 { 
            		 // retry 
                	 WebError();
                     view.loadUrl("javascript:document.body.innerHTML=\""+ mockup +"\""); 
                 }
            } 
            // The API 23+ overload forwards only main-frame errors to the older handler, so failed
            // subresources are ignored.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) { 
                if (req.isForMainFrame()) {
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString()); 
                }
            }
        });
        
        // 页面请求打开新窗口时，把链接交给新的页面处理
        mWebView.setWebChromeClient(new WebChromeClient() {
        	 @Override
             public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
                 Log.v(TAG, "Open In New Windows");
                 WebView newWebView = new WebView(view.getContext());
                 newWebView.setWebViewClient(new WebViewClient() {
                     @Override
                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                     	if( checkTop(url) )
    		            	{
    		            		Log.v(TAG,"Top:" + url);
    		            		Intent it = new Intent();
    		            		it.putExtra("return", -1);
    		            		setResult(RESULT_OK, it);
    		            		finish();
    		            	}
    		            	else{
    		                	Intent intent = new Intent(MainActivity.this, MainActivity.class);
    		                	intent.putExtra("SourceUrl", url);
								startActivityForResult(intent, 0);
    		            	}
                         return true;
                     }
                 });
                 WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                 transport.setWebView(newWebView);
                 resultMsg.sendToTarget();
                 return true;
             }
        	  
        });

        // The root screen, with no top page recorded yet, hides the back label.
        if(checkTop()){
        	mTextViewBack.setVisibility(View.INVISIBLE);
        	mTextViewMain.setText(R.string.title_center_main);
        }else{
        	mTextViewBack.setText(R.string.title_left_back);
        	mTextViewMain.setText(R.string.title_center_first);
        }
        
        // One screen view is sent per onCreate.
        mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);

        sendScreenImageName();
		// The service itself stops playback on ring or off-hook; this listener only refreshes the
		// button when the call ends, so it shows the muted icon.
		listener = new PhoneStateListener(){
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.v(TAG,"call finish");
					UpdatePlayStatusShow();
					break;
				}
			}
		};
		TelephonyManager manager = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);  
		manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);  

    }
    
    /**
     * The reload button loads curUrl, the starting URL of this screen, not the last followed link
     * in curPage.
     */
    public void WebError(){
    	new AlertDialog.Builder(this)
        .setTitle(getString(R.string.error_web_title))
        .setMessage(getString(R.string.error_web_msg))
        .setPositiveButton(getString(R.string.error_web_btnreload), new DialogInterface.OnClickListener() { //设置确定按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	mWebView.cancelLongPress();
            	mWebView.loadUrl(curUrl);
            }
        })
        .show();
    }

    /**
     * Handles clicks by view id. On the top page the title reloads it; otherwise it finishes with
     * -1 to unwind. If curPage was never set, checkTop(null) is false and the screen finishes.
     */
    public void iconClickListener(View v){
    	if( v.getId() == R.id.txtBack)
    	{
    		finish();
        }
        else if( v.getId() == R.id.textViewMain)
        {
        	if( checkTop(curPage) )
    		{
    			mWebView.reload();
    		}
        	else
        	{
            	Intent it = new Intent();
            	it.putExtra("return", -1);
            	setResult(RESULT_OK, it);
            	finish();
        	}
        }
    }

    //启动时执行
    @Override
    public void onStart() {
    	super.onStart();
    }

    //停止时执行
    @Override
    public void onStop() {
        super.onStop();
    }
    //销毁时执行
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        if(isBind){
        	Log.v(TAG, "unbound");
        	unbindService(mConnection);
        	isBind = false;
        }
    }
    
    // Deal with the js parameters
    final class InJavaScriptLocalObj {
        // 定义JS需要调用的方法
        // 被JS调用的方法必须加入@JavascriptInterface注解
        @JavascriptInterface
        public void showSource(String html) {
        	Log.d(TAG, "HTML len:" + html.length());
            //必须有些标志才是正常的页面
            if(html != null && html.contains("<!--checkauctiononline-->")){
         		Log.v(TAG,"WEB call play");

         		// Checked under the lock that onServiceConnected takes, so that the request is not lost
         		synchronized (MainActivity.this) {
         			if(mBoundService == null){
         				blNeedShowPlay = true;
         			}else{
         				ActivePlayShow(false);
         			}
         		}
            }
        }
        /**
         * WebView calls bridge methods on its own background thread, which is why showSource locks
         * and RELOAD posts to the UI thread.
         */
        @JavascriptInterface
        public void appGo(String html){
        	
            // LOGINED finishes with -1 and BACKANDRELOAD with -2 so the parent reloads. Any other
            // string finishes with no result. All three act only once a top page is recorded;
            // RELOAD always reloads.
            if("LOGINED".equals(html)){
            	if( !checkTop()){
            		Intent it = new Intent();
            		it.putExtra("return", -1);
            		setResult(RESULT_OK, it);
            		finish();
            	}
            }else if("BACKANDRELOAD".equals(html)){
            	if( !checkTop()){
            		Intent it = new Intent();
            		it.putExtra("return", -2);
            		setResult(RESULT_OK, it);
            		finish();
            	}
            }else if("RELOAD".equals(html)){
            	runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
            			mWebView.reload();
            		}
            	});
            }else{
            	if( !checkTop()){
            		finish();
            	}
            }
    		Log.v(TAG,"web call appGo");
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	// Only request code 0 is read. Back presses give null data, so ret stays 0 and only the
    	// button is refreshed.
    	int ret = 0;
        switch (requestCode) {
        case 0:
            if(data != null)
            	ret = data.getIntExtra("return", 0);
            break;
        }
        if( ret == -1){
	    	// For a child's -1: if this screen shows the top page it reloads and the unwind stops
	    	// here; otherwise it finishes with -1 and passes the result to its own parent.
	    	if( checkTop(curPage))
	    	{
	    		mWebView.reload();
	    	}
	    	else
	    	{
	    		Intent it = new Intent();
	    		it.putExtra("return", -1);
	    		setResult(RESULT_OK, it);
	    		finish();
	    	}
        }
        else if( ret == -2){
        	mWebView.reload();
        }
    	// The service is shared, so the child screen may have changed playback.
    	UpdatePlayStatusShow();
    }
    
    /**
     * From None it calls startService, so playback outlives unbinding, then Play. From Mute it
     * resumes only when blResume is true (user click), so the page marker does not unmute. Playing
     * is left alone. It clears the pending flag and refreshes on the UI thread because callers may
     * be the bridge thread.
     */
    private void ActivePlayShow( boolean blResume){
    	if(mBoundService == null){
			Log.v(TAG, "Can't Play.");
		}else{
	    	int ps = mBoundService.getPlayStatus();
	    	if(ps == HxPlayService.PlayStatusNone)
	    	{
	    		startService(new Intent(this, HxPlayService.class));
				mBoundService.Play();
				Log.v(TAG, "startService HxPlaying");
	    	}
	    	else if(ps == HxPlayService.PlayStatusMute && blResume){
		    	mBoundService.Play();
	    	}else {
				Log.v(TAG, "startService HxPlayinging skip :" + ps);
	    	}
		}
    	blNeedShowPlay = false;
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			UpdatePlayStatusShow();
    		}
    	});
    }
    
    /**
     * Touches views, so it must run on the UI thread. None hides the button and Mute shows the
     * static icon; Playing sends message 10 so the animation is set up in the handler.
     */
    private void UpdatePlayStatusShow(){
    	if(mBoundService == null){
			Log.v(TAG, "Can't Play.");
		}else{
	    	int ps = mBoundService.getPlayStatus();
	    	if(ps == HxPlayService.PlayStatusNone)
	    	{
	    		mButtonPlay.setVisibility(View.INVISIBLE);
	    	}
	    	else if(ps == HxPlayService.PlayStatusMute){
	    		mButtonPlay.setVisibility(View.VISIBLE);
	    		mButtonPlay.setImageResource(R.drawable.music_no);
	    	}else if(ps == HxPlayService.PlayStatusPlaying){
	    		Message msg = new Message();
	    		msg.what = 10;
	    		doActionHandler.sendMessage(msg);
	    	}
		}
    }

    /**
     * Built with no Looper argument during activity construction, so it handles messages on the
     * main thread. Playi counts every message handled: 10 shows the animated button, 1001 resumes
     * playback and 1 updates a counter label.
     */
    private Handler doActionHandler = new Handler(){
        public void handleMessage(Message msg){
        	Playi ++;
        	super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				mButtonStart.setText("Start :" + Playi);
				break;
			case 10:
	    		mButtonPlay.setVisibility(View.VISIBLE);
				// Draw Animation
				mButtonPlay.setImageResource(R.drawable.animation);
				// getDrawable returns the animation set just above, which is then started.
				animationDrawable = (AnimationDrawable)mButtonPlay.getDrawable();
				animationDrawable.start();
				break;
			case 1001:
				ActivePlayShow( true);
				break;
			}
        }
    };
    
    /**
     * Each run sends message 1 to doActionHandler; count tallies the runs.
     */
    class PlayTimerTask extends TimerTask {
    	int count;
    	public PlayTimerTask(){
    		count = 0;
    	}
		@Override
		public void run() {
			count ++;
			Message msg = new Message();
			msg.what = 1;
			doActionHandler.sendMessage(msg);
		}
	}

    /**
     * onServiceConnected stores the service under the same lock showSource uses, then either
     * serves a playback request that arrived earlier or just refreshes the button.
     * onServiceDisconnected clears the reference, so later clicks only log.
     */
    private ServiceConnection mConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v(TAG,"service connected");
			HxPlayService.SimpleBinder s = (HxPlayService.SimpleBinder) service;
			synchronized (MainActivity.this) {
				mBoundService = s.getService();
				if( blNeedShowPlay)
					ActivePlayShow(false);
				else
					UpdatePlayStatusShow();
			}
			Log.v(TAG,"mBoundService.getPlayStatus curent:" + mBoundService.getPlayStatus());
		}
 
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBoundService = null;
		}
		
	};

    private void sendScreenImageName() {
        // Fixed screen name reported for every instance.
        String name = "co.mirenix.app.liveauction.MainActivity";
        Log.i(TAG, "Setting screen name: " + name);
		mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
