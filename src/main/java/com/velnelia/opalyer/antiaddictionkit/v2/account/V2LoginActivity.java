/*
 * Runs the account login screen for the anti-addiction flow. It styles the form by the kit's view
 * style, loads two images in the background, and fills in the credentials either from saved user
 * info or from a random account fetched from the server. Login needs the privacy box checked, a
 * non-empty id and a password that passes StringUtil.checkPassword, and then posts the credentials
 * as JSON. A good response is saved with the password and a timestamp, and then either the
 * play-limit dialog is shown or play continues through the kit callback. If login fails with no
 * network, play still continues after a chain of delays, and back presses exit only on a double
 * tap when this is the last activity.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Registers itself with ActivityManager in onCreate, so that onBackPressed can ask whether it is
 * the only activity left.
 */
public class V2LoginActivity extends BaseActivity {

    /**
     * Shared spinner used by both the random-user fetch and the login request; every response path
     * dismisses it.
     */
    private ProgressBarDialog progressBarDialog;
    /**
     * Elapsed-realtime of the previous back press, 0 until the first press, so the first press on
     * the last activity always shows the hint instead of exiting.
     */
    private long lastBack = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_login_activity);
        ActivityManager.INSTANCE.add(this);

        // Asks DateUtil for the server date; nothing in this class reads the result.
        DateUtil.INSTANCE.getServiceDate();

        progressBarDialog = new ProgressBarDialog(this);

        TextView tvNameOfId = findViewById(R.id.tv_name_id);
        ImageView imgTips = findViewById(R.id.img_tips);
        TextView tvNameOfPwd = findViewById(R.id.tv_name_pwd);
        final TextView editTextId = findViewById(R.id.edit_id);
        final TextView editPassword = findViewById(R.id.edit_password);
        TextView tvSecret = findViewById(R.id.tv_secret);
        TextView tvBottomTip = findViewById(R.id.tv_bottom_tip);
        final CheckBox checkBox = findViewById(R.id.checkbox);
        final ImageView tvLogin = findViewById(R.id.tv_login);
        LinearLayout llAccount = findViewById(R.id.ll_account);

        // Loads the login button image off the UI thread; a null or empty path leaves the layout's
        // own image in place.
        ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
            @Override
            public void call() {
                try {
                    String url = CgAntiAddiction.getInstance().getLoginPicPath();
                    if (url == null || url.isEmpty()) {
                        return;
                    }
                    if (url.startsWith("http://")) {
                        url = url.replace("http://", "https://");
                    }
                    if (!url.contains("https://")) {
                        final Drawable drawable = Drawable.createFromPath(getExternalFilesDir(null).getAbsolutePath() + File.separator + url);
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                // Views may only be changed on the UI thread, so the decoded image
                                // is handed back there.
                                tvLogin.setImageDrawable(drawable);
                            }
                        });
                        return;
                    }
                    final Drawable drawable;
                    // try-with-resources closes the download stream whether or not decoding
                    // succeeds; an IOException while opening or reading goes to the outer catch
                    // and leaves the image unchanged.
                    try (InputStream stream = new URL(url).openStream()) {
                        drawable = Drawable.createFromStream(stream, "login.jpg");
                    }
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public void call() {

                            tvLogin.setImageDrawable(drawable);
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same loading rules as the login image, applied to the age-limit tip image with its own
        // path setting.
        ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
            @Override
            public void call() {
                try {
                    String url = CgAntiAddiction.getInstance().getAgeLimitPicPath();
                    if (url == null || url.isEmpty()) {
                        return;
                    }
                    if (url.startsWith("http://")) {
                        url = url.replace("http://", "https://");
                    }
                    if (!url.contains("https://")) {
                        final Drawable drawable = Drawable.createFromPath(getExternalFilesDir(null).getAbsolutePath() + File.separator + url);
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                            @Override
                            public void call() {
                                imgTips.setImageDrawable(drawable);
                            }
                        });
                        return;
                    }
                    final Drawable drawable;
                    try (InputStream stream = new URL(url).openStream()) {
                        drawable = Drawable.createFromStream(stream, "ageLimit.jpg");
                    }
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public void call() {

                            imgTips.setImageDrawable(drawable);
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // View style 1 gives black text, a white panel and the white checkbox drawable; any other
        // value gives white text, a black panel and the black checkbox drawable.
        int textColor = getResources().getColor((CgAntiAddiction.getInstance().getViewStyle() == 1 ? R.color.black : R.color.white));
        tvNameOfId.setTextColor(textColor);
        tvNameOfPwd.setTextColor(textColor);
        tvBottomTip.setTextColor(textColor);
        editTextId.setTextColor(textColor);
        editPassword.setTextColor(textColor);

        llAccount.setBackgroundResource(((CgAntiAddiction.getInstance().getViewStyle() == 1) ? R.drawable.bg_main_view_white : R.drawable.bg_main_view_black));

        checkBox.setButtonDrawable((CgAntiAddiction.getInstance().getViewStyle() == 1) ? R.drawable.bg_checkbox_white : R.drawable.bg_checkbox_black);
        // The login image is enabled only while the privacy box is checked; the click handler
        // still checks the box again before sending anything.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvLogin.setEnabled(true);
                } else {
                    tvLogin.setEnabled(false);
                }
            }
        });

        imgTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AgeLimitTipDialog(V2LoginActivity.this).build().show();
            }
        });

        // Span offsets index this literal: 0 to 7 is the lead-in text and 7 to 13 is the policy
        // name with its brackets.
        SpannableStringBuilder spannableString = new SpannableStringBuilder("我已阅读并同意《隐私政策》");
        // Tapping the policy name opens SecretTipDialog; the LinkMovementMethod set below is what
        // sends touches to this span.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                SecretTipDialog secretTipDialog = new SecretTipDialog(V2LoginActivity.this);
                secretTipDialog.build().show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(V2LoginActivity.this.getResources().getColor(R.color.blue));    //设置颜色
                ds.setUnderlineText(false);      //设置下划线
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan preColorSpan = new ForegroundColorSpan(textColor);
        // The lead-in gets the style's text colour so it matches the form, while the link part
        // stays blue.
        spannableString.setSpan(preColorSpan, 0, 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        tvSecret.setMovementMethod(LinkMovementMethod.getInstance());
        tvSecret.setText(spannableString);
        // A transparent highlight hides the default flash behind the link when it is tapped.
        tvSecret.setHighlightColor(Color.TRANSPARENT);

        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(V2LoginActivity.this);
        // Saved user info takes precedence; a saved record with an empty login name leaves both
        // fields blank and does not trigger the random-user fetch either.
        if (loginResult != null) {
            String loginName = loginResult.getLoginName();
            if (loginName != null && !loginName.isEmpty()) {
                editTextId.setText(loginName);
                editPassword.setText(loginResult.getLoginPassword());
            }
        } else {
            // 从网络读取
            getRandomUser(new WeakReference<TextView>(editTextId), new WeakReference<TextView>(editPassword));
        }

        // The focus listeners only warn; they never block login, which runs its own checks on
        // click.
        editTextId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String text = editTextId.getText().toString();
                    if (text.isEmpty()) {
                        Toast.makeText(V2LoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String text = editPassword.getText().toString();
                    if (text.isEmpty()) {
                        Toast.makeText(V2LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The message describes the rule held by StringUtil.checkPassword: 4 to 16
                    // characters, first one a letter or digit.
                    if (!StringUtil.INSTANCE.checkPassword(text)) {
                        Toast.makeText(V2LoginActivity.this, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are debounced: one within 3000 ms of the last recorded click is dropped,
                // even if that earlier click failed validation, because lastClick is set before
                // any check runs.
                long now = SystemClock.elapsedRealtime();
                if (now - lastClick < 3000) {
                    return;
                }
                lastClick = SystemClock.elapsedRealtime();

                if (!checkBox.isChecked()) {
                    Toast.makeText(V2LoginActivity.this, "请阅读并同意隐私政策", Toast.LENGTH_SHORT).show();
                    return;
                }
                final String id = editTextId.getText().toString();
                final String password = editPassword.getText().toString();
                if (id.isEmpty()) {
                    Toast.makeText(V2LoginActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The password is judged only by checkPassword; unlike the id, there is no
                // separate empty check here.
                if (!StringUtil.INSTANCE.checkPassword(password)) {
                    Toast.makeText(V2LoginActivity.this, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                progressBarDialog.showProgress();

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("loginName", id);
                jsonObject.addProperty("loginPassword", password);

                String queryMsg = jsonObject.toString();


                // Sends the body {"loginName": id, "loginPassword": password}, and the TypeToken
                // lets HttpUtil parse the reply into BaseResult<LoginResult>.
                HttpUtil.post(NetPathManager.PATH_LOGIN, queryMsg, new TypeToken<BaseResult<LoginResult>>() {
                }.getType(), new NetCallback<BaseResult<LoginResult>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onNext(BaseResult<LoginResult> result) {
                        // A null or not-ok result dismisses the spinner and shows a toast; the
                        // not-ok case adds the server's message.
                        if (result == null) {
                            Toast.makeText(V2LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                            progressBarDialog.dismissProgress();
                            return;
                        }
                        if (!result.isOk()) {
                            Toast.makeText(V2LoginActivity.this, "登录失败 " + result.getMsg(), Toast.LENGTH_SHORT).show();
                            progressBarDialog.dismissProgress();
                            return;
                        }
                        LoginResult loginResult = result.getData();
                        if (loginResult != null) {
                            // The page callback is optional; when set, it receives "7" and "-1" as
                            // the current page.
                            if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                                CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                            }
                            try {
                                // The typed password is stored on the result before saving, so a
                                // later launch can fill both fields from saved info; a failure
                                // while serialising or saving is only printed, and login goes on.
                                loginResult.setTime(SystemClock.elapsedRealtime());
                                loginResult.setLoginPassword(password);

                                String res = CgGsonUtil.toJson(loginResult);
                                SharePreferenceUtil.INSTANCE.updateUserInfo(V2LoginActivity.this, res);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // An age of 0 is treated as adult: age 16 shows PlayLimitTipDialog,
                            // while age 0 or 18 calls continuePlay.
                            int age = loginResult.getAge();

                            if (age < 18 && age != 0) {
                                PlayLimitTipDialog playLimitTipDialog = new PlayLimitTipDialog(V2LoginActivity.this);
                                playLimitTipDialog.build().show();
                            } else {
                                // 进游戏
                                CgAntiAddiction.getInstance().getCallback().continuePlay();

                            }
                        } else {
                            progressBarDialog.dismissProgress();
                            Toast.makeText(V2LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                        // Every path that does not return early passes here, so the spinner is
                        // always dismissed after a response.
                        progressBarDialog.dismissProgress();
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBarDialog.dismissProgress();
                        // The delayed continue path runs only when HttpUtil reports no network;
                        // any other error just shows a failure toast.
                        if (!HttpUtil.checkNetStatus()) {
                            Toast.makeText(V2LoginActivity.this, "网络异常, 60s后重试", Toast.LENGTH_SHORT).show();
                            // 倒计时60s后 无网络 就进游戏
                            progressBarDialog.showProgress();

                            // Three chained steps: after the 60 * 1000 delay the spinner closes
                            // and a failure toast is shown, 2000 later a WhiteScreenDialog
                            // appears, and 2000 after that it closes and continuePlay is called,
                            // about 64 seconds in all; the network is not checked again along the
                            // way.
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    progressBarDialog.dismissProgress();
                                    Toast.makeText(V2LoginActivity.this, "网络异常,重试失败", Toast.LENGTH_SHORT).show();
                                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                        @Override
                                        public void call() {
                                            final WhiteScreenDialog whiteScreenDialog = new WhiteScreenDialog(V2LoginActivity.this);
                                            whiteScreenDialog.showProgress();
                                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                                @Override
                                                public void call() {
                                                    whiteScreenDialog.dismissProgress();
                                                    CgAntiAddiction.getInstance().getCallback().continuePlay();
                                                }
                                            }, 2000);
                                        }
                                    }, 2000);
                                }
                            }, 60 * 1000);

                        } else {
                            Toast.makeText(V2LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            }
        });


    }

    @Override
    public void onBackPressed() {
        // With other activities still open, back just closes this one and removes it from
        // ActivityManager.
        if (ActivityManager.INSTANCE.isOnlyOneActivity()) {
            // Double-back rule: a second press within 2000 ms closes the screen and calls the
            // kit's exit callback, otherwise a hint is shown; lastBack is updated on every press,
            // so each press starts a new window.
            if (SystemClock.elapsedRealtime() - lastBack < 2000) {
                super.onBackPressed();
                CgAntiAddiction.getInstance().getCallback().exit();
            } else {
                Toast.makeText(V2LoginActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
            }
            lastBack = SystemClock.elapsedRealtime();
        } else {
            super.onBackPressed();
            ActivityManager.INSTANCE.remove(V2LoginActivity.this);
        }
    }

    /**
     * Fetches an account generated for this device and puts it into the fields. Weak references
     * let a late response skip fields that no longer exist, and the result is saved so that the
     * next launch reads it from saved info.
     */
    private void getRandomUser(final WeakReference<TextView> editTextId, final WeakReference<TextView> editTextPwd) {
        HashMap<String, String> map = new HashMap<>();
        // The device id, source platform and game index go in the query string; + "" turns the
        // numbers into strings for the map.
        map.put("deviceId", HttpUtil.generatePhoneId(this));
        map.put("sourcePlatFrom", CgAntiAddiction.getInstance().getSourcePlatFrom() + "");
        map.put("sourceGindex", CgAntiAddiction.getInstance().getSourceGindex() + "");
        String queryMsg = HttpUtil.formatQueryData(map);

        HttpUtil.get(NetPathManager.PATH_GET_RANDOM_USER, queryMsg,
                new TypeToken<BaseResult<LoginResult>>() {
                }.getType(), new NetCallback<BaseResult<LoginResult>>() {
                    @Override
                    public void onStart() {
                        // Here the spinner is shown from onStart, while the login request shows it
                        // just before calling post.
                        progressBarDialog.showProgress();
                    }

                    @Override
                    public void onNext(BaseResult<LoginResult> result) {
                        if (result == null) {
                            progressBarDialog.dismissProgress();
                            return;
                        }
                        if (!result.isOk()) {
                            progressBarDialog.dismissProgress();
                            return;
                        }
                        LoginResult loginResult = result.getData();
                        if (loginResult != null) {
                            // Each field is checked on its own, so one can be filled even if the
                            // other reference has been cleared.
                            if (editTextId.get() != null) {
                                editTextId.get().setText(loginResult.getLoginName());
                            }
                            if (editTextPwd.get() != null) {
                                editTextPwd.get().setText(loginResult.getLoginPassword());
                            }
                            // This saved record is what onCreate reads on a later launch, so the
                            // random fetch happens only while no user info has been saved.
                            String res = CgGsonUtil.toJson(loginResult);
                            SharePreferenceUtil.INSTANCE.updateUserInfo(V2LoginActivity.this, res);
                        } else {
                            progressBarDialog.dismissProgress();
                        }
                        progressBarDialog.dismissProgress();
                    }

                    @Override
                    public void onError(Exception e) {
                        // Any error leaves the fields empty and saves nothing, so the next launch
                        // fetches again.
                        progressBarDialog.dismissProgress();
                    }
                });
    }

}
