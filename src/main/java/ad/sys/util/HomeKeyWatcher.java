/*
 * Listens for the system broadcast that closes system dialogs and tells a listener whether its
 * reason was the home key or the recent-apps key. setListener must run before register, because
 * setListener creates the receiver; without it, register does nothing.
 */
package ad.sys.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * <p>
 * Home 键监听
 */
public class HomeKeyWatcher {
    public Context context;
    public IntentFilter filter;
    public HomeKeyListener callback;
    public HomeKeyReceiver receiver;

    /**
     * Static accessor the inner receiver uses to read the current callback.
     */
    public static HomeKeyListener getListener(HomeKeyWatcher homeKeyWatcher) {
        return homeKeyWatcher.callback;
    }

    public HomeKeyWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * 添加监听
     * @param listener listener
     */
    public void setListener(HomeKeyListener listener) {
        this.callback = listener;
        // Each call creates a fresh receiver, and register and unregister act on the latest one.
        receiver = new HomeKeyReceiver();
    }

    /**
     * 开始
     */
    public void register() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 取消
     */
    public void unregister() {
        // Exceptions from unregistering, such as for a receiver that was never registered, are
        // printed and swallowed.
        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // The reason extra tells which key sent the broadcast. Broadcasts without it are
                // ignored, and any reason other than the two handled here triggers nothing.
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    Log.e("HomeKeyWatcher", "action:"+action+",reason:"+reason);
                    if (getListener(HomeKeyWatcher.this) != null) {
                        // 短按Home键
                        if (reason.equals("homekey")) {
                            getListener(HomeKeyWatcher.this).onHomePressed();
                        }
                        // 最近任务键
                        else if (reason.equals("recentapps")) {
                            getListener(HomeKeyWatcher.this).onRecentAppsPressed();
                        }
                    }
                }
            }
        }
    }

    /**
     * HomeKeyWatcher 监听接口
     */
    public interface HomeKeyListener {
        void onHomePressed();

        void onRecentAppsPressed();
    }
}
