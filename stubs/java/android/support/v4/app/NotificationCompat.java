/*
 * Stand-in for the support library's NotificationCompat: its Builder hands on to the framework's
 * Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    /**
     * The support library's Builder does not extend Notification.Builder. This stub's does.
     */
    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
