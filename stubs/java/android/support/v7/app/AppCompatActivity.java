/*
 * Stand-in for the support library's AppCompatActivity, which is not served with the members the
 * app calls: the framework Activity under the support name.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * The support library's class extends FragmentActivity. Here it is a plain Activity.
 */
public class AppCompatActivity extends Activity {
}
