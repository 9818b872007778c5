/*
 * Collects an account name and password, checks them locally, and posts them as JSON to the login
 * path. On success it stores the returned LoginResult with a timestamp, then sends adults to
 * continuePlay and under-18 users to a play-limit dialog. The privacy checkbox gates the login
 * button, saved user info prefills the account field, and a register link opens the register
 * screen for the configured orientation. Network errors while offline fall back to a delayed
 * sequence that ends in continuePlay. Back-press handling relies on the activity's ActivityManager
 * registration.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.BaseActivity;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.SecretTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.WhiteScreenDialog;
import com.velnelia.opalyer.antiaddictionkit.util.ActivityManager;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.StringUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;

/**
 * description：登录页面
 */
public class AntiAddictionLoginActivity extends BaseActivity {

  /**
   * Shared by the login request and the offline fallback; every result path of the request
   * dismisses it.
   */
  private ProgressBarDialog progressBarDialog;
  /**
   * Time of the previous back press, for the two-presses-to-exit rule.
   */
  private long lastBack = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_anti_addiction_login);
    // Needed so onBackPressed can tell whether this is the only tracked activity.
    ActivityManager.INSTANCE.add(this);
    DateUtil.INSTANCE.getServiceDate();
    progressBarDialog = new ProgressBarDialog(this);
    ImageView imgBg = findViewById(R.id.img_bg);
    // The background is set every time, with no -1 check like the one the already-logged-in screen
    // uses.
    imgBg.setImageResource(CgAntiAddiction.getInstance().getLoginBgImgId());
    final EditText editTextId = findViewById(R.id.edit_id);
    final EditText editPassword = findViewById(R.id.edit_password);
    TextView tvSecret = findViewById(R.id.tv_secret);
    final CheckBox checkBox = findViewById(R.id.checkbox);
    final TextView tvLogin = findViewById(R.id.tv_login);
    // The login button is enabled only while the checkbox is checked, updated on each toggle.
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          tvLogin.setEnabled(true);
        } else {
          tvLogin.setEnabled(false);
        }
      }
    });

    findViewById(R.id.img_tips).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        new AgeLimitTipDialog(AntiAddictionLoginActivity.this).build().show();
      }
    });

    SpannableString spannableString = new SpannableString("我已阅读并同意《隐私政策》");
    // Indexes 7 to 13 (end exclusive) cover 《隐私政策》 in the 13-character text, so only that part
    // opens the privacy dialog.
    spannableString.setSpan(new ClickableSpan() {
      @Override public void onClick(View widget) {
        SecretTipDialog secretTipDialog = new SecretTipDialog(AntiAddictionLoginActivity.this);
        secretTipDialog.build().show();
      }

      @Override public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(AntiAddictionLoginActivity.this.getResources().getColor(R.color.blue));
        ds.setUnderlineText(false);
      }
    }, 7, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    // Without LinkMovementMethod the ClickableSpan would not receive taps.
    tvSecret.setMovementMethod(LinkMovementMethod.getInstance());
    tvSecret.setText(spannableString);
    tvSecret.setHighlightColor(Color.TRANSPARENT);

    //账号名默认填入
    LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(this);
    // The field is prefilled only with a non-null, non-empty stored name; otherwise it keeps its
    // layout content.
    if (loginResult != null) {
      String userName = loginResult.getLoginName();
      if (userName != null && !userName.isEmpty()) {
        editTextId.setText(userName);
      }
    }

    // The focus-loss checks only show toasts. They neither keep focus nor block login, so the
    // click handler repeats the checks.
    editTextId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          String text = editTextId.getText().toString();
          if (text.isEmpty()) {
            Toast.makeText(AntiAddictionLoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
            return;
          }
        }
      }
    });

    editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          String text = editPassword.getText().toString();
          // Empty is tested before checkPassword so an empty field gets its own message rather
          // than the format hint.
          if (text.isEmpty()) {
            Toast.makeText(AntiAddictionLoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
          }
          if (!StringUtil.INSTANCE.checkPassword(text)) {
            Toast.makeText(AntiAddictionLoginActivity.this, "请输入4-16位密码，首位必须为字母或数字",
                Toast.LENGTH_SHORT).show();
            return;
          }
        }
      }
    });

    findViewById(R.id.tv_go_register).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Uses the same lastClick timestamp as the login button, so a register tap within 1000 ms
        // of a login tap is ignored too.
        if (SystemClock.elapsedRealtime() - lastClick < 1000) {
          return;
        }
        lastClick = SystemClock.elapsedRealtime();
        Intent intent;
        if (CgAntiAddiction.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
          intent =
              new Intent(AntiAddictionLoginActivity.this, PortraitRegisterActivity.class);
        } else {
          intent = new Intent(AntiAddictionLoginActivity.this, LandRegisterActivity.class);
        }
        if (CgAntiAddiction.getInstance().getPageCallback() != null) {
          CgAntiAddiction.getInstance().getPageCallback().currentPage("4", "1");
        }
        startActivity(intent);
      }
    });

    tvLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 1000 ms debounce against sending the login request twice.
        if (SystemClock.elapsedRealtime() - lastClick < 1000) {
          return;
        }
        lastClick = SystemClock.elapsedRealtime();
        // Checks consent again on tap, even though the checkbox already controls whether the
        // button is enabled.
        if (!checkBox.isChecked()) {
          Toast.makeText(AntiAddictionLoginActivity.this, "请阅读并同意隐私政策", Toast.LENGTH_SHORT).show();
          return;
        }
        final String id = editTextId.getText().toString();
        String password = editPassword.getText().toString();
        // The account is only checked for emptiness. An empty password here fails checkPassword
        // and gets the format message, not the empty-field one.
        if (id.isEmpty()) {
          Toast.makeText(AntiAddictionLoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
          return;
        }
        if (!StringUtil.INSTANCE.checkPassword(password)) {
          Toast.makeText(AntiAddictionLoginActivity.this, "请输入4-16位密码，首位必须为字母或数字",
              Toast.LENGTH_SHORT).show();
          return;
        }
        // Shown before the request starts; onNext and onError both dismiss it.
        progressBarDialog.showProgress();
        // Builds a body such as {"loginName":"a1","loginPassword":"abcd"} from the raw field text.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("loginName", id);
        jsonObject.addProperty("loginPassword", password);
        String queryMsg = jsonObject.toString();
        // The anonymous TypeToken keeps the generic type, so the response can be parsed as
        // BaseResult<LoginResult> rather than a raw BaseResult.
        HttpUtil.post(NetPathManager.PATH_LOGIN, queryMsg, new TypeToken<BaseResult<LoginResult>>() {
        }.getType(), new NetCallback<BaseResult<LoginResult>>() {
          @Override public void onStart() {
          }

          @Override public void onNext(BaseResult<LoginResult> result) {
            // A null result is treated as a failed login.
            if (result == null) {
              Toast.makeText(AntiAddictionLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
              progressBarDialog.dismissProgress();
              return;
            }
            if (result.isOk()) {
              LoginResult loginResult = result.getData();
              if (loginResult != null) {
                if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                  // The page callback is notified before the user info is saved or any routing
                  // happens.
                  CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                }
                // The time stored is elapsedRealtime, the time since boot, not wall-clock time. A
                // serialization or save failure is only logged, and the user still proceeds.
                try {
                  loginResult.setTime(SystemClock.elapsedRealtime());
                  String json = CgGsonUtil.toJson(loginResult);
                  SharePreferenceUtil.INSTANCE.updateUserInfo(AntiAddictionLoginActivity.this, json);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                // Same age rule as the already-logged-in screen: 17 shows the play-limit dialog,
                // 18 or more calls continuePlay.
                if (loginResult.getAge() < 18) {
                  PlayLimitTipDialog playLimitTipDialog =
                      new PlayLimitTipDialog(AntiAddictionLoginActivity.this);
                  playLimitTipDialog.build().show();
                } else {
                  CgAntiAddiction.getInstance().getCallback().continuePlay();
                }
              } else {
                progressBarDialog.dismissProgress();
                Toast.makeText(AntiAddictionLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
              }
              progressBarDialog.dismissProgress();
            } else {
              // Appends the server's message to the failure toast so the user sees why the login
              // was rejected.
              Toast.makeText(AntiAddictionLoginActivity.this, "登录失败 " + result.getMsg(), Toast.LENGTH_SHORT)
                  .show();
              progressBarDialog.dismissProgress();
            }
          }

          // The progress dialog is dismissed first, then network status picks the branch. Offline,
          // the same 60000 ms wait, 2000 ms pause and 2000 ms white screen run, ending in
          // continuePlay without a login. Online, only a failure toast is shown, and the user can
          // tap again once the 1000 ms debounce has passed.
          @Override public void onError(Exception e) {
            progressBarDialog.dismissProgress();
            if (!HttpUtil.checkNetStatus()) {
              Toast.makeText(AntiAddictionLoginActivity.this, "网络异常, 60s后重试", Toast.LENGTH_SHORT)
                  .show();
              progressBarDialog.showProgress();
              ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                @Override public void call() {
                  progressBarDialog.dismissProgress();
                  Toast.makeText(AntiAddictionLoginActivity.this, "网络异常,重试失败", Toast.LENGTH_SHORT)
                      .show();
                  ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override public void call() {
                      final WhiteScreenDialog whiteScreenDialog =
                          new WhiteScreenDialog(AntiAddictionLoginActivity.this);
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
              Toast.makeText(AntiAddictionLoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    });
  }

  /**
   * Same rule as the already-logged-in screen: as the last tracked activity, two presses less than
   * 2000 ms apart finish it and call exit, and any slower press only shows the toast. Otherwise
   * the activity finishes and unregisters itself from ActivityManager.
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
