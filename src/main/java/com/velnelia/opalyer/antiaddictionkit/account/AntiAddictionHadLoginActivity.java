/*
 * Shows the screen for a user whose login data is already saved: it reads the stored LoginResult,
 * shows its login name, and lets the user either enter the game or switch to the login screen for
 * the configured orientation. Entering is gated by the privacy checkbox. After the entry tap,
 * network status and the stored age decide the outcome: adults go to the callback's continuePlay,
 * and under-18 users see a play-limit dialog. The activity registers with ActivityManager, so how
 * back presses behave depends on whether it is the only tracked activity.
 */
package com.velnelia.opalyer.antiaddictionkit.account;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.BaseActivity;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.SecretTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.WhiteScreenDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;

/**
 * description：登录已登录页面
 */
public class AntiAddictionHadLoginActivity extends BaseActivity {

  /**
   * Created once in onCreate and reused by the offline flow of the entry button.
   */
  private ProgressBarDialog progressBarDialog;
  /**
   * Time of the last accepted entry tap, from SystemClock.elapsedRealtime; it drives the 3000 ms
   * debounce below.
   */
  private long lastEntryClick = 0;
  /**
   * Time of the previous back press, used for the two-presses-to-exit rule in onBackPressed.
   */
  private long lastBack = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_anti_addiction_had_login);
    // Registration lets onBackPressed ask isOnlyOneActivity; remove is called only on the branch
    // where other activities are still tracked.
    ActivityManager.INSTANCE.add(this);
    DateUtil.INSTANCE.getServiceDate();
    progressBarDialog = new ProgressBarDialog(this);
    TextView tvSecret = findViewById(R.id.tv_secret);
    final CheckBox checkBox = findViewById(R.id.checkbox);
    final TextView tvEntry = findViewById(R.id.tv_entry);
    // The entry button's enabled state follows every checkbox toggle, so unchecking consent
    // disables entry again.
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          tvEntry.setEnabled(true);
        } else {
          tvEntry.setEnabled(false);
        }
      }
    });

    SpannableString spannableString = new SpannableString("我已阅读并同意《隐私政策》");
    // Span 7 to 13 covers 《隐私政策》: indexes 0 to 6 hold the seven leading characters, 《 sits at 7
    // and 》 at 12, and the end index is exclusive.
    spannableString.setSpan(new ClickableSpan() {
      @Override public void onClick(View widget) {
        SecretTipDialog secretTipDialog = new SecretTipDialog(AntiAddictionHadLoginActivity.this);
        secretTipDialog.build().show();
      }

      // Draws the link in the blue resource colour with no underline, instead of the default link
      // style.
      @Override public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(AntiAddictionHadLoginActivity.this.getResources().getColor(R.color.blue));
        ds.setUnderlineText(false);
      }
    }, 7, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    // LinkMovementMethod is what routes taps to the ClickableSpan; the transparent highlight hides
    // the press background.
    tvSecret.setMovementMethod(LinkMovementMethod.getInstance());
    tvSecret.setText(spannableString);
    tvSecret.setHighlightColor(Color.TRANSPARENT);

    // Can be null when no user info is stored; then the name label keeps its layout text and an
    // online entry tap does nothing.
    LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(this);
    // A value of -1 means no custom background, so the layout's own image is kept.
    if (CgAntiAddiction.getInstance().getHadLoginBgImgId() != -1) {
      ImageView bgImg = findViewById(R.id.img_bg);
      bgImg.setImageResource(CgAntiAddiction.getInstance().getHadLoginBgImgId());
    }
    findViewById(R.id.img_tips).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        new AgeLimitTipDialog(AntiAddictionHadLoginActivity.this).build().show();
      }
    });
    //切换按钮
    findViewById(R.id.tv_switch).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // 1000 ms debounce on the lastClick timestamp, so a double tap starts the login screen
        // only once.
        if (SystemClock.elapsedRealtime() - lastClick < 1000) {
          return;
        }
        lastClick = SystemClock.elapsedRealtime();
        Intent intent;
        // Any orientation value other than portrait, including undefined, opens the landscape
        // login screen.
        if (CgAntiAddiction.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
          intent =
              new Intent(AntiAddictionHadLoginActivity.this, PortraitLoginActivity.class);
        } else {
          intent = new Intent(AntiAddictionHadLoginActivity.this, LandLoginActivity.class);
        }
        if (CgAntiAddiction.getInstance().getPageCallback() != null) {
          CgAntiAddiction.getInstance().getPageCallback().currentPage("8", "1");
        }
        startActivity(intent);
      }
    });

    if (loginResult != null) {
      TextView tvCurrentUser = findViewById(R.id.tv_current_user);
      tvCurrentUser.setText("当前用户: " + loginResult.getLoginName());
    }

    tvEntry.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Taps within 3000 ms of the last accepted one are ignored. The timestamp is set only
        // after this check passes, so rejected taps don't extend the window.
        if (SystemClock.elapsedRealtime() - lastEntryClick < 3000) {
          return;
        }
        if (CgAntiAddiction.getInstance().getPageCallback() != null) {
          CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
        }
        lastEntryClick = SystemClock.elapsedRealtime();
        // When offline, the progress dialog stays up for 60000 ms, as the toast says. A failure
        // toast follows, then 2000 ms later a white-screen dialog shows for 2000 ms, and
        // continuePlay is called. The network is not checked again, and the age rule is not
        // applied on this path.
        if (!HttpUtil.checkNetStatus()) {
          Toast.makeText(AntiAddictionHadLoginActivity.this, "网络异常, 60s后重试", Toast.LENGTH_SHORT).show();
          progressBarDialog.showProgress();
          ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override public void call() {
              progressBarDialog.dismissProgress();
              Toast.makeText(AntiAddictionHadLoginActivity.this, "网络异常,重试失败", Toast.LENGTH_SHORT).show();
              ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                @Override public void call() {
                  final WhiteScreenDialog whiteScreenDialog =
                      new WhiteScreenDialog(AntiAddictionHadLoginActivity.this);
                  whiteScreenDialog.showProgress();
                  ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override public void call() {
                      whiteScreenDialog.dismissProgress();
                      CgAntiAddiction.getInstance().getCallback().continuePlay();
                    }
                  }, 2000);
                }
              }, 2000);
            }
          }, 60000);
        } else {
          // Online with no stored LoginResult, the tap gives no feedback.
          if (loginResult != null) {
            // Age 17 shows the play-limit dialog; age 18 or more calls continuePlay.
            if (loginResult.getAge() < 18) {
              PlayLimitTipDialog playLimitTipDialog =
                  new PlayLimitTipDialog(AntiAddictionHadLoginActivity.this);
              playLimitTipDialog.build().show();
            } else {
              CgAntiAddiction.getInstance().getCallback().continuePlay();
            }
          }
        }
      }
    });
  }

  /**
   * When this is the last tracked activity, exit needs two presses less than 2000 ms apart. For
   * example, a press at 5000 shows the toast and one at 6500 (gap 1500) finishes and calls exit,
   * while a second press at 7600 (gap 2600) only shows the toast again. lastBack is updated after
   * every press. Otherwise the activity finishes normally and unregisters itself.
   */
  @Override public void onBackPressed() {
    if (ActivityManager.INSTANCE.isOnlyOneActivity()) {
      if (SystemClock.elapsedRealtime() - lastBack < 2000) {
        super.onBackPressed();
        CgAntiAddiction.getInstance().getCallback().exit();
      } else {
        Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
      }
      lastBack = SystemClock.elapsedRealtime();
    } else {
      super.onBackPressed();
      ActivityManager.INSTANCE.remove(this);
    }
  }
}
