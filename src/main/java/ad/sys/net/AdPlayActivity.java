/*
 * Plays one randomly fetched ad, either a video or a still image, in its own activity and reports
 * how it ended to the host app's listener and to JavaScript. onCreate builds the views and the
 * media player in initViews, then startLoadingAd starts a one-second watch timer, signs a request
 * and, on success, picks URLs for one orientation, prepares the video and starts the countdown.
 * The countdown ending, the video completing or a playback error each bring up the cover image.
 * Most exits go through finish, which reports success only when the countdown has finished; the
 * load-error path reports failure itself and skips that check.
 */
package ad.sys.net;

import ad.sys.util.CountDownHelper;
import ad.sys.util.DailyReadLimit;
import ad.sys.util.HomeKeyWatcher;
import ad.sys.util.ThreadHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lib.ad.base.report.AdEventReporter;
import sdk.common.task.ThreadTask;
import lib.ad.base.api.AdApiClient;
import lib.ad.base.api.ApiCallback;

import com.google.gson.reflect.TypeToken;
import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.R;
import com.velnelia.cgad.ad.data.CgAdAuth;
import com.velnelia.cgad.ad.data.CgAdBaseResult;
import com.velnelia.cgad.ad.data.CgAdDetail;
import com.velnelia.cgad.ad.listener.CgAdWatchListener;
import com.velnelia.cgad.config.CgAdSdkConfig;
import com.velnelia.cgad.js.CgAdJsInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AdPlayActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Intent extra names. onCreate reads the same values as literal strings, so a change here must
     * also be made there.
     */
    public static String fullScreenExtraKey = "KEY_OF_PARAM_IS_FULL_SCREEN";
    public static String requestCodeExtraKey = "KEY_OF_PARAM_REQUEST_CODE";
    public static String gameIndexExtraKey = "KEY_OF_PARAM_GAME_INDEX";
    public MediaPlayer player;
    /**
     * Decides which orientation's video and image URLs are tried first. The other orientation is
     * used only when the preferred URL is null or empty.
     */
    public boolean landscape = true;

    public ImageView shadowView;
    public ImageView soundView;
    public TextView countdownView;
    public ImageView downloadView;
    public ImageView closeView;
    public ProgressBar progressBar;
    /**
     * Set in onPause only when the video was really playing, so onResume restarts only a video
     * that the pause interrupted.
     */
    public boolean wasPlayingBeforePause = false;
    public CountDownHelper countdown;
    public HomeKeyWatcher homeKeyWatcher;
    public String requestCode;
    public int gameIndex;
    public CgAdDetail adDetail;

    /**
     * Video length in milliseconds from getDuration. It stays 0 for image-only ads and until the
     * player is prepared, and it is sent with every event report.
     */
    public int duration = 0;
    /**
     * 记录广告观看时长，单位：毫秒
     */
    public int watchedTime = 0;
    /**
     * Read by the timer thread and the delayed unregister task and written on the UI thread. While
     * it is true, watchedTime stops growing.
     */
    public AtomicBoolean pausedFlag = new AtomicBoolean(false);
    /**
     * Its task runs on the timer's own background thread. onDestroy cancels it and sets it to
     * null.
     */
    public Timer watchTimer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies before the window is built.
        setTheme(R.style.NoTrans);
        super.onCreate(savedInstanceState);

        // A missing extra means full screen. A missing game index becomes -1.
        boolean isFullScreen = getIntent().getBooleanExtra("KEY_OF_PARAM_IS_FULL_SCREEN", true);
        requestCode = getIntent().getStringExtra("KEY_OF_PARAM_REQUEST_CODE");
        gameIndex = getIntent().getIntExtra("KEY_OF_PARAM_GAME_INDEX", -1);
        // requestWindowFeature must be called before setContentView, which is why this block comes
        // before the layout is set.
        if (isFullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_cg_ad_play);
        // Must run before startLoadingAd, because the request callbacks use progressBar,
        // countdownView and player, which initViews creates.
        initViews();
        startLoadingAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag lets the watch timer count again. It also makes any pending unregister
        // task from onPause skip its work.
        pausedFlag.set(false);
        if (countdown != null) {
            countdown.start();
        }
        if (wasPlayingBeforePause) {
            if (player != null && !player.isPlaying()) {
                player.start();
            }
            wasPlayingBeforePause = false;
        }
        // Runs on every resume. It pairs with the delayed unregister in onPause.
        homeKeyWatcher.register();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausedFlag.set(true);
        if (player != null && player.isPlaying()) {
            player.pause();
            wasPlayingBeforePause = true;
        }
        if (countdown != null) {
            countdown.stop();
        }
        // 延迟2秒再注销 Home 键监听
        new ThreadHelper().runDelayed(new ThreadTask() {
            @Override
            public void run() {
                // Skipped if onResume came first and registered the listener again.
                if (pausedFlag.get()) {
                    homeKeyWatcher.unregister();
                }
            }
        }, 2000);
    }

    @Override
    public void onBackPressed() {
        // Reports close_ad with the time watched so far. finish then decides whether the watch
        // counts as success or failure.
        AdEventReporter.report("close_ad", gameIndex, adDetail, watchedTime, duration);
        finish();
    }

    @Override
    public void finish() {
        CgAdWatchListener listener = CgAdSdk.getInstance().getConfig().getCgAdWatchListener();
        // Success needs a countdown that has finished. If the ad never loaded, countdown is null
        // and the result is failure. For example, with overTime "15", closing after 10 seconds
        // reports watchAdFail with the watch_not_enough_time text.
        if (countdown != null && countdown.isFinished()) {
            if (listener != null) {
                listener.watchAdSuccess(requestCode);
            }
            CgAdJsInterface.callJsAdWatchSuccess(requestCode);
        } else {
            String msg = getString(R.string.watch_not_enough_time);
            if (listener != null) {
                listener.watchAdFail(requestCode, msg);
            }
            CgAdJsInterface.callJsAdWatchFail(requestCode, msg);
        }

        // The load-error path calls super.finish directly, so it skips this reporting, because it
        // has already reported a failure.
        super.finish();
    }

    @Override
    public void onDestroy() {
        // Stops the timer, releases the player, cancels the countdown and unregisters the watcher.
        // Setting player to null makes the null checks in showDetail skip it afterwards.
        super.onDestroy();
        if (watchTimer != null) {
            watchTimer.cancel();
            watchTimer = null;
        }
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        if (countdown != null) {
            countdown.cancel();
        }
        if (homeKeyWatcher != null) {
            homeKeyWatcher.unregister();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player is created in initViews before this callback is added to the holder, so it
        // already exists when the surface arrives.
        player.setSurface(holder.getSurface());
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public final void initViews() {
        // A one-element array lets both anonymous callbacks read and update the same last-press
        // time. Starting at 0 lets the first press through.
        long[] homeClickTime = new long[]{0};
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onRecentAppsPressed() {
                // 加个防抖机制，2秒内重复的Home键响应忽略
                if (SystemClock.elapsedRealtime() - homeClickTime[0] < 2000) {
                    homeClickTime[0] = SystemClock.elapsedRealtime();
                    return;
                }
                homeClickTime[0] = SystemClock.elapsedRealtime();
                if (adDetail != null && CgAdSdk.getInstance().getConfig().getCgAdHomeListener() != null) {
                    // The exit callback gets the advertising number as a string, together with the
                    // watched milliseconds.
                    CgAdSdk.getInstance().getConfig().getCgAdHomeListener().onAdExit("" + adDetail.getAdvertisingNo(), watchedTime);
                }
                AdEventReporter.report("ad_home", gameIndex, adDetail, watchedTime, duration);
            }

            @Override
            public void onHomePressed() {
                // Uses the same timestamp as the recent-apps handler, so a Home press just after a
                // recent-apps press is also ignored.
                if (SystemClock.elapsedRealtime() - homeClickTime[0] < 2000) {
                    homeClickTime[0] = SystemClock.elapsedRealtime();
                    return;
                }
                homeClickTime[0] = SystemClock.elapsedRealtime();
                if (adDetail != null && CgAdSdk.getInstance().getConfig().getCgAdHomeListener() != null) {
                    CgAdSdk.getInstance().getConfig().getCgAdHomeListener().onAdExit("" + adDetail.getAdvertisingNo(), watchedTime);
                }
                AdEventReporter.report("ad_home", gameIndex, adDetail, watchedTime, duration);
            }
        });

        progressBar = findViewById(R.id.progress_bar);
        // 封面图片
        shadowView = findViewById(R.id.view_shadow);
        // 音量键，控制静音
        soundView = findViewById(R.id.img_sound);
        soundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected means sound on. The state is flipped first, then the matching volume is
                // set on both channels.
                soundView.setSelected(!soundView.isSelected());
                if (soundView.isSelected()) {
                    player.setVolume(1f, 1f);
                } else {
                    player.setVolume(0f, 0f);
                }
            }
        });
        // 倒计时，可关闭时点击显示关闭按钮
        countdownView = findViewById(R.id.tv_count_timer);
        countdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onTick sets the tag to true only when the ad allows closing at any time.
                // Otherwise a tap does nothing.
                if (view.getTag() != null && view.getTag().equals(true)) {
                    countdownView.setVisibility(View.INVISIBLE);
                    closeView.setVisibility(View.VISIBLE);
                }
            }
        });
        // 关闭按钮
        closeView = findViewById(R.id.img_close);
        // The close button becomes visible only through a countdown tap or through showDetail.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdEventReporter.report("close_ad", gameIndex, adDetail, watchedTime, duration);
                finish();
            }
        });
        // 跳转按钮
        downloadView = findViewById(R.id.tv_download);
        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no jump address, a tap is ignored and click_ad is not reported.
                if (adDetail == null || adDetail.getJumpAddress() == null || adDetail.getJumpAddress().isEmpty()) {
                    return;
                }
                AdEventReporter.report("click_ad", gameIndex, adDetail, watchedTime, duration);
                String url = adDetail.getJumpAddress();
                Uri uri = Uri.parse(url);
                // ACTION_VIEW lets the system choose an app that can open the jump URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        SurfaceView surfaceView = findViewById(R.id.surface_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        player = new android.media.MediaPlayer();
        // When the video finishes, the cover image is shown. The activity stays open.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 播放完成后显示封面图
                loadShadowImage(adDetail);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 播放失败时显示封面图
                loadShadowImage(adDetail);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 广告视频加载完成,自动开始播放
                duration = mp.getDuration();
                // If the countdown has already finished by the time the video is prepared, the
                // video is not started and the cover stays up.
                if (countdown == null || !countdown.isFinished()) {
                    // The cover image stays visible for one second after playback starts, then it
                    // is hidden.
                    new ThreadHelper().runDelayed(new ThreadTask() {
                        @Override
                        public void run() {
                            shadowView.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                    mp.start();
                    AdEventReporter.report("play_ad", gameIndex, adDetail, watchedTime, duration);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }
        });
    }

    public final void startLoadingAd() {
        watchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("CgAd", "watchTime: " + watchedTime);
                // Counting stops while paused. The cap stops the counter from overflowing: adding
                // 1000 to a value at or above MAX_VALUE - 1000 would wrap it to a negative number.
                if (pausedFlag.get() || watchedTime >= Integer.MAX_VALUE - 1000) {
                    return;
                }
                // The first run is immediate and each run adds a whole second. So watchedTime is
                // always a multiple of 1000 and is rounded up; for example, 2.5 s of unpaused time
                // reads 3000.
                watchedTime += 1000;
            }
        }, 0, 1000);
        // Called before the request is sent, so the view is recorded even if the request later
        // fails.
        DailyReadLimit.recordRead();
        CgAdSdkConfig config = CgAdSdk.getInstance().getConfig();
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", config.getAppId());
        params.put("platform_name", "android");
        CgAdAuth auth = new CgAdAuth();
        // Seconds since the epoch, cast to int.
        auth.setTimestamp((int) (System.currentTimeMillis() / 1000));
        auth.setAppSecret(config.getAppSecret());
        String authStr = AdApiClient.encryptAuth(auth);
        // If the auth string can't be built, the init listener is told, and finish then also
        // reports a watch failure, because no countdown exists.
        if (authStr == null || authStr.isEmpty()) {
            if (config.getCgAdInitListener() != null) {
                config.getCgAdInitListener().initFail("init config error");
            }
            finish();
            return;
        }
        params.put("auth", authStr);
        String query = AdApiClient.buildQuery(params);
        AdApiClient.request("advertisingInfo/getAdvertisingInfoRandom", query, new TypeToken<CgAdBaseResult<CgAdDetail>>() {
        }.getType(), new ApiCallback<CgAdBaseResult<CgAdDetail>>() {

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(CgAdBaseResult<CgAdDetail> data) {
                // A failed or invalid result shows the close button, and finish reports failure
                // straight away.
                if (!data.isSuccess() || data.getData() == null || !data.getData().isValid()) {
                    showDetail(null);
                    finish();
                } else {
                    countdownView.setVisibility(View.VISIBLE);
                    soundView.setVisibility(View.VISIBLE);
                    try {
                        adDetail = data.getData();
                        // Example: with landscape true and an empty horizontal video URL, the
                        // vertical URL is used.
                        String videoUrl = landscape ? data.getData().getVideoHorizontalUrl() : data.getData().getVideoVerticalUrl();
                        if (videoUrl == null || videoUrl.isEmpty()) {
                            videoUrl = !landscape ? data.getData().getVideoHorizontalUrl() : data.getData().getVideoVerticalUrl();
                        }

                        String imageShadowUrl = landscape ? data.getData().getImageHorizontalUrl() : data.getData().getImageVerticalUrl();
                        if (imageShadowUrl == null || imageShadowUrl.isEmpty()) {
                            imageShadowUrl = !landscape ? data.getData().getImageHorizontalUrl() : data.getData().getImageVerticalUrl();
                        }

                        // An image-only ad reports play_ad at once, with duration still 0, because
                        // no video is prepared.
                        if (videoUrl == null || videoUrl.isEmpty()) {
                            downloadImage(imageShadowUrl, shadowView);
                            AdEventReporter.report("play_ad", gameIndex, adDetail, watchedTime, duration);
                        } else {
                            if (player != null) {
                                // An IOException thrown here is caught below. That shows the close
                                // button but skips startCountdown, so closing later reports
                                // failure.
                                player.setDataSource(videoUrl);
                                player.prepareAsync();
                                // The mute flag sets the starting volume here, and below it sets
                                // the sound button's state to match.
                                if (data.getData().isMute()) {
                                    player.setVolume(0f, 0f);
                                } else {
                                    player.setVolume(1f, 1f);
                                }
                            }
                        }
                        soundView.setSelected(!data.getData().isMute());
                        // The countdown starts now, whether or not the video is prepared, so
                        // buffering time counts toward it.
                        startCountdown(data.getData());
                        downloadImage(data.getData().getImageDownloadUrl(), downloadView);

                        // Downloads the cover ahead of time so that loadShadowImage can later read
                        // it from the cache.
                        AdApiClient.downloadFile(imageShadowUrl, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        showDetail(null);
                    }
                }
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(Exception ex) {
                progressBar.setVisibility(View.INVISIBLE);
                String msg = "没有获取到广告,即将返回";
                Toast toast = Toast.makeText(AdPlayActivity.this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // After 2 seconds this task reports the failure itself and calls super.finish,
                // bypassing this class's finish so the failure is not reported twice.
                new ThreadHelper().runDelayed(new ThreadTask() {
                    @Override
                    public void run() {
                        // A back press in the meantime has already finished and reported.
                        if (isFinishing()) {
                            return;
                        }
                        CgAdWatchListener watchListener = CgAdSdk.getInstance().getConfig().getCgAdWatchListener();
                        if (watchListener != null) {
                            watchListener.watchAdFail(requestCode, msg);
                        }
                        CgAdJsInterface.callJsAdWatchFail(requestCode, msg);
                        AdPlayActivity.super.finish();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Shared by the countdown end and the failure paths. It stops the video, swaps the countdown
     * for the close button and, when data is given, shows the cover.
     */
    public final void showDetail(CgAdDetail data) {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        // Returns early if the views are not set up yet.
        if (countdownView == null) {
            return;
        }
        countdownView.setVisibility(View.INVISIBLE);
        closeView.setVisibility(View.VISIBLE);
        if (shadowView == null || data == null) {
            return;
        }
        loadShadowImage(data);
    }

    public final void loadShadowImage(CgAdDetail data) {
        // The cover view is shown even when there is no image to load, so it still hides the video
        // surface.
        shadowView.setVisibility(View.VISIBLE);
        if (data == null) {
            return;
        }
        String imageShadowUrl = landscape ? data.getImageHorizontalUrl() : data.getImageVerticalUrl();
        if (imageShadowUrl == null || imageShadowUrl.isEmpty()) {
            return;
        }
        // Reads only from the cache. If the cover has not finished downloading, the background is
        // left unchanged.
        File file = AdApiClient.getCachedFile(imageShadowUrl);
        if (file != null && file.exists() && file.length() > 0) {
            Drawable drawable = Drawable.createFromPath(file.getPath());
            shadowView.setBackground(drawable);
        }
    }

    @SuppressLint("SetTextI18n")
    public final void startCountdown(CgAdDetail cgAdDetail) {
        if (countdownView == null) {
            return;
        }
        countdownView.setVisibility(View.VISIBLE);
        countdownView.setTag(false);
        // overTime is a number of seconds given as a string. For example, "15" gives 15000 ms,
        // with one tick each second.
        countdown = new CountDownHelper(Integer.parseInt(cgAdDetail.getOverTime()) * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (countdownView == null) {
                    return;
                }
                // Example: 14600 ms left gives 14, which shows "14s". Anything under 1000 ms gives
                // 0, which shows an empty text.
                long num = millisUntilFinished / 1000;
                String msg = num <= 0 ? "" : num + "s";
                // When the ad can be closed at any time, the text reads, for example, "14s | "
                // followed by the close string, and the tag lets a tap show the close button. At
                // zero the view is hidden.
                if (cgAdDetail.closeEveryTime()) {
                    if (msg.isEmpty()) {
                        countdownView.setVisibility(View.INVISIBLE);
                    }
                    countdownView.setText(msg + (msg.isEmpty() ? "" : " | ") + getString(R.string.close));
                    countdownView.setTag(true);
                } else {
                    if (msg.isEmpty()) {
                        countdownView.setVisibility(View.INVISIBLE);
                    } else {
                        countdownView.setVisibility(View.VISIBLE);
                    }
                    countdownView.setText(msg);
                    countdownView.setTag(false);
                }
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the cover and the close button appear. finish then sees
                // a finished countdown and reports success.
                showDetail(cgAdDetail);
            }
        };
        countdown.start();
    }

    /**
     * Fetches the image on a new thread, decodes it, then sets it on the main thread. If decoding
     * fails, decodeStream returns null, and the view is still made visible with no bitmap.
     */
    public static void downloadImage(final String src, final ImageView imageView) {
        if (src == null || src.isEmpty()) {
            return;
        }
        ThreadHelper threadHelper = new ThreadHelper();
        threadHelper.runOnNewThread(new ThreadTask() {
            @Override
            public void run() {
                try {
                    URL url = new URL(src);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    Bitmap myBitmap;
                    // try-with-resources closes the stream, and the finally block disconnects even
                    // if decoding throws.
                    try (InputStream input = connection.getInputStream()) {
                        myBitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        connection.disconnect();
                    }
                    // View changes must happen on the main thread, so the bitmap is handed back to
                    // it.
                    threadHelper.runOnMain(new ThreadTask() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(myBitmap);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (IOException e) {
                    // Network errors are only printed, and the image view keeps its current state.
                    e.printStackTrace();
                }
            }
        });
    }

}
