/*
 * Drives an account registration screen that collects a login name, password, real name and
 * 18-character ID card number, checks them locally, posts them to the register endpoint and, on
 * success, logs in with the same credentials. onCreate wires every widget. The register click
 * posts through HttpUtil, and its success callback calls login, which stores the returned user
 * record and then either shows a play-limit dialog for ages under 18 or tells the host callback to
 * continue play. getRandomUser runs once at the end of onCreate to prefill the account and
 * password fields from the server. All three requests share progressBarDialog, and a successful
 * registration leaves it showing until login finishes. ActivityManager tracks this activity so the
 * back button and the go-to-login link can tell whether it is the only screen left.
 */
package com.velnelia.opalyer.antiaddictionkit.account;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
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

import java.lang.ref.WeakReference;

/**
 * The landscape and portrait register activities extend this class with empty bodies, so every
 * register screen behaves exactly as written here.
 */
public class AntiAddictionRegisterActivity extends BaseActivity {

    /**
     * Intent extra key read in onCreate: when the extra is true the form is revealed after a
     * delay, and a missing extra counts as false.
     */
    public static String KEY_OF_IS_FIRST_IN = "KEY_OF_IS_FIRST_IN";

    /**
     * Created once in onCreate and reused by the register, login and random-user requests, so it
     * must not be touched before onCreate runs.
     */
    private ProgressBarDialog progressBarDialog;
    /**
     * elapsedRealtime of the previous back press, used by onBackPressed for its two-second confirm
     * window; it starts at 0, and since elapsedRealtime counts from boot, the first press
     * practically always only shows the toast.
     */
    private long lastBack = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_addiction_register);
        // Paired with the remove calls in onBackPressed and the go-to-login link;
        // isOnlyOneActivity relies on this bookkeeping staying balanced.
        ActivityManager.INSTANCE.add(this);

        DateUtil.INSTANCE.getServiceDate();

        progressBarDialog = new ProgressBarDialog(this);

        ImageView imgBg = findViewById(R.id.img_bg);
        // The background image id comes from the CgAntiAddiction singleton, so the host configures
        // it rather than this layout.
        imgBg.setImageResource(CgAntiAddiction.getInstance().getRegisterBgImgId());

        final EditText editTextId = findViewById(R.id.edit_id);
        final EditText editPassword = findViewById(R.id.edit_password);
        final EditText editName = findViewById(R.id.edit_name);
        final EditText editIdCard = findViewById(R.id.edit_id_card);

        TextView tvTipsId = findViewById(R.id.tv_tips_id);
        TextView tvTipsPassword = findViewById(R.id.tv_tips_password);
        TextView tvTipsName = findViewById(R.id.tv_tips_name);
        TextView tvTipsIdCard = findViewById(R.id.tv_tips_id_card);

        final TextView tvSecret = findViewById(R.id.tv_secret);
        CheckBox checkBox = findViewById(R.id.checkbox);

        final TextView tvRegister = findViewById(R.id.tv_register);
        TextView tvGoLogin = findViewById(R.id.tv_go_login);

        final ScrollView scrollView = findViewById(R.id.view_main_scrollview);

        boolean isFirstIn = getIntent().getBooleanExtra(KEY_OF_IS_FIRST_IN, false);
        // With isFirstIn true the scroll view is only set visible 800 ms later on the main looper;
        // otherwise it is set visible at once.
        if (isFirstIn) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.setVisibility(View.VISIBLE);
                }
            }, 800);
        } else {
            scrollView.setVisibility(View.VISIBLE);
        }

        tvGoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps within 1000 ms of the last accepted one. lastClick is shared with
                // the register button, so a register tap accepted at t=5000 also blocks this link
                // until t=6000.
                if (SystemClock.elapsedRealtime() - lastClick < 1000) return;
                lastClick = SystemClock.elapsedRealtime();
                // If this is the only tracked activity there is no screen beneath it, so a login
                // screen is started for the configured orientation: portrait picks
                // PortraitLoginActivity and any other value LandLoginActivity, and this screen
                // stays open underneath. Otherwise this screen finishes and is removed from
                // ActivityManager, uncovering the one below.
                if (ActivityManager.INSTANCE.isOnlyOneActivity()) {
                    Intent intent;
                    if (CgAntiAddiction.getInstance().getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        intent = new Intent(AntiAddictionRegisterActivity.this, PortraitLoginActivity.class);
                    } else {
                        intent = new Intent(AntiAddictionRegisterActivity.this, LandLoginActivity.class);
                    }
                    startActivity(intent);
                } else {
                    finish();
                    ActivityManager.INSTANCE.remove(AntiAddictionRegisterActivity.this);
                }
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Register is enabled only while the agreement box is checked. The listener fires
                // only on changes, so the button's state before the first toggle is whatever the
                // view starts with.
                if (isChecked) {
                    tvRegister.setEnabled(true);
                } else {
                    tvRegister.setEnabled(false);
                }
            }
        });
        findViewById(R.id.img_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AgeLimitTipDialog(AntiAddictionRegisterActivity.this).build().show();
            }
        });
        // The span covers indices 7 to 13 of this 13-character string, that is the last six
        // characters, the bracketed policy title; changing the text means recomputing both
        // indices.
        SpannableString spannableString = new SpannableString("我已阅读并同意《隐私政策》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                SecretTipDialog dialog = new SecretTipDialog(AntiAddictionRegisterActivity.this);
                dialog.build().show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the base link styling, then overrides the color with the blue resource and
                // removes the underline.
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
            }
        }, 7, 13, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Without LinkMovementMethod the ClickableSpan would receive no taps; the transparent
        // highlight hides the colored background otherwise drawn while the link is pressed.
        tvSecret.setMovementMethod(LinkMovementMethod.getInstance());
        tvSecret.setText(spannableString);
        tvSecret.setHighlightColor(Color.TRANSPARENT);

        // Each field listener resets its tip when the field gains focus and validates it when
        // focus leaves. On the first failed check it shows a toast and passes true to
        // changeTipsColor; otherwise it passes false. The account field is only checked for
        // emptiness.
        editTextId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String userName = editTextId.getText().toString();
                    if (userName.isEmpty()) {
                        Toast.makeText(AntiAddictionRegisterActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
                        changeTipsColor(tvTipsId, true);
                        return;
                    }
                    changeTipsColor(tvTipsId, false);
                } else {
                    changeTipsColor(tvTipsId, false);
                }
            }
        });
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String text = editPassword.getText().toString();
                    if (text.isEmpty()) {
                        Toast.makeText(AntiAddictionRegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                        changeTipsColor(tvTipsPassword, true);
                        return;
                    }
                    // The password format rule lives in StringUtil.checkPassword, while the toast
                    // text describes it as 4 to 16 characters starting with a letter or digit, so
                    // the two must change together.
                    if (!StringUtil.INSTANCE.checkPassword(text)) {
                        Toast.makeText(AntiAddictionRegisterActivity.this, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
                        changeTipsColor(tvTipsPassword, true);
                        return;
                    }
                    changeTipsColor(tvTipsPassword, false);
                } else {
                    changeTipsColor(tvTipsPassword, false);
                }
            }
        });
        editName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String text = editName.getText().toString();
                    if (text.isEmpty()) {
                        Toast.makeText(AntiAddictionRegisterActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                        changeTipsColor(tvTipsName, true);
                        return;
                    }
                    changeTipsColor(tvTipsName, false);
                } else {
                    changeTipsColor(tvTipsName, false);
                }
            }
        });
        editIdCard.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String text = editIdCard.getText().toString();
                    if (text.isEmpty()) {
                        Toast.makeText(AntiAddictionRegisterActivity.this, "身份证不能为空", Toast.LENGTH_SHORT).show();
                        changeTipsColor(tvTipsIdCard, true);
                        return;
                    }
                    // Only the length is checked here: any 18 characters pass, while 17 or 19 are
                    // rejected.
                    if (text.length() != 18) {
                        Toast.makeText(AntiAddictionRegisterActivity.this, "请输入18位身份证号", Toast.LENGTH_SHORT).show();
                        changeTipsColor(tvTipsIdCard, true);
                        return;
                    }
                    changeTipsColor(tvTipsIdCard, false);
                } else {
                    changeTipsColor(tvTipsIdCard, false);
                }
            }
        });
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same 1000 ms guard as the go-to-login link, sharing the same lastClick value.
                if (SystemClock.elapsedRealtime() - lastClick < 1000) return;
                lastClick = SystemClock.elapsedRealtime();
                final String userName = editTextId.getText().toString();
                final String password = editPassword.getText().toString();
                final String name = editName.getText().toString();
                final String idCard = editIdCard.getText().toString();
                // Repeats the focus-loss checks in the same order, because the user can tap
                // register while a field still has focus and its blur check never ran. Here a
                // failure only shows a toast and returns; the tips are not recolored.
                if (userName.isEmpty()) {
                    Toast.makeText(AntiAddictionRegisterActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.isEmpty()) {
                    Toast.makeText(AntiAddictionRegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!StringUtil.INSTANCE.checkPassword(password)) {
                    Toast.makeText(AntiAddictionRegisterActivity.this, "请输入4-16位密码，首位必须为字母或数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (name.isEmpty()) {
                    Toast.makeText(AntiAddictionRegisterActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (idCard.isEmpty()) {
                    Toast.makeText(AntiAddictionRegisterActivity.this, "身份证不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (idCard.length() != 18) {
                    Toast.makeText(AntiAddictionRegisterActivity.this, "请输入18位身份证号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shown before the request. On success it stays up for login to dismiss; every
                // failure path below dismisses it.
                progressBarDialog.showProgress();

                JsonObject jsonObject = new JsonObject();
                // The JSON key userName carries the real name from editName, while the local
                // variable userName holds the account and is sent as loginName.
                jsonObject.addProperty("idCard", idCard);
                jsonObject.addProperty("loginName", userName);
                jsonObject.addProperty("loginPassword", password);
                jsonObject.addProperty("userName", name);
                String queryMsg = jsonObject.toString();

                HttpUtil.post(NetPathManager.PATH_REGISTER, queryMsg, new TypeToken<BaseResult<String>>() {
                }.getType(), new NetCallback<BaseResult<String>>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onNext(BaseResult<String> result) {

                        Log.d("", "");

                        if (result.isOk()) {
                            // The page callback is optional and skipped when null; auto-login runs
                            // either way.
                            if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                                CgAntiAddiction.getInstance().getPageCallback().currentPage("5", "-1");
                            }
                            //自动登录
                            login(userName, password);
                        } else {

                            // Specific server codes also mark a field: 500100 or 500102 highlight
                            // the account tip, and 500107 the ID card tip. Every failure code,
                            // those included, then shows the server message in a toast.
                            if (result.getCode() == 500100 || result.getCode() == 500102) {
                                changeTipsColor(tvTipsId, true);
                            }
                            if (result.getCode() == 500107) {
                                changeTipsColor(tvTipsIdCard, true);
                            }

                            progressBarDialog.dismissProgress();
                            Toast.makeText(AntiAddictionRegisterActivity.this, "注册失败 " + result.getMsg(), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        progressBarDialog.dismissProgress();
                        // The long chain below runs only when HttpUtil reports no network; any
                        // other error just shows a failure toast.
                        if (!HttpUtil.checkNetStatus()) {
                            Toast.makeText(AntiAddictionRegisterActivity.this, "网络异常, 60s后重试", Toast.LENGTH_SHORT).show();
                            progressBarDialog.showProgress();
                            // Three chained UI-thread tasks with delays of 60000, 2000 and 2000.
                            // The progress dialog stays up for 60 s, then the retry-failed toast
                            // appears, a WhiteScreenDialog follows 2 s later, and 2 s after that
                            // it closes and continuePlay is called, about 64 s after the error.
                            // The chain itself sends no new request.
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    progressBarDialog.dismissProgress();
                                    Toast.makeText(AntiAddictionRegisterActivity.this, "网络异常,重试失败", Toast.LENGTH_SHORT).show();
                                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                        @Override
                                        public void call() {
                                            final WhiteScreenDialog whiteScreenDialog = new WhiteScreenDialog(AntiAddictionRegisterActivity.this);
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
                            }, 60000);
                        } else {
                            Toast.makeText(AntiAddictionRegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        getRandomUser(new WeakReference<>(editTextId), new WeakReference<>(editPassword));
    }

    /**
     * Called only after a successful registration, with the same account and password. It is
     * responsible for dismissing the progress dialog that registration left showing.
     */
    private void login(String name, String password) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("loginName", name);
        jsonObject.addProperty("loginPassword", password);
        String queryMsg = jsonObject.toString();

        HttpUtil.post(NetPathManager.PATH_LOGIN, queryMsg, new TypeToken<BaseResult<LoginResult>>() {
        }.getType(), new NetCallback<BaseResult<LoginResult>>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onNext(BaseResult<LoginResult> result) {
                // A null result or a non-ok result ends the flow with a toast, and no user is
                // stored.
                if (result == null) {
                    progressBarDialog.dismissProgress();
                    Toast.makeText(AntiAddictionRegisterActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!result.isOk()) {
                    progressBarDialog.dismissProgress();
                    Toast.makeText(AntiAddictionRegisterActivity.this, "登录失败 " + result.getMsg(), Toast.LENGTH_SHORT).show();
                    return;
                }
                LoginResult loginResultTem = result.getData();
                if (loginResultTem != null) {
                    try {
                        // Stamps the record with elapsedRealtime, the time since boot, before it
                        // is serialized with CgGsonUtil and saved through SharePreferenceUtil. A
                        // failure while saving is printed and swallowed, so the age check below
                        // still runs.
                        loginResultTem.setTime(SystemClock.elapsedRealtime());
                        String userJson = CgGsonUtil.toJson(loginResultTem);
                        SharePreferenceUtil.INSTANCE.updateUserInfo(AntiAddictionRegisterActivity.this, userJson);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Age decides the outcome: at 17 PlayLimitTipDialog is shown and the player
                    // stays on this screen, while at 18 or more control returns to the host
                    // through continuePlay.
                    if (loginResultTem.getAge() < 18) {
                        new PlayLimitTipDialog(AntiAddictionRegisterActivity.this).build().show();
                    } else {
                        CgAntiAddiction.getInstance().getCallback().continuePlay();
                    }
                } else {
                    Toast.makeText(AntiAddictionRegisterActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
                // Reached both after a stored user and after a null data body, so once an ok
                // response arrives the dialog always closes.
                progressBarDialog.dismissProgress();
            }

            @Override
            public void onError(Exception e) {
                progressBarDialog.dismissProgress();
                // Same offline chain as registration: delays of 60000, 2000 and 2000 end in
                // continuePlay about 64 s after the error.
                if (!HttpUtil.checkNetStatus()) {
                    Toast.makeText(AntiAddictionRegisterActivity.this, "网络异常, 60s后重试", Toast.LENGTH_SHORT).show();
                    progressBarDialog.showProgress();
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            progressBarDialog.dismissProgress();
                            Toast.makeText(AntiAddictionRegisterActivity.this, "网络异常,重试失败", Toast.LENGTH_SHORT).show();
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public void call() {
                                    final WhiteScreenDialog whiteScreenDialog = new WhiteScreenDialog(AntiAddictionRegisterActivity.this);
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
                    }, 60000);
                } else {
                    Toast.makeText(AntiAddictionRegisterActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When this is the last tracked screen, back needs two presses within 2000 ms. A press at
        // t=10000 shows the toast, one at t=11500 finishes and calls exit, but one at t=12500
        // would only show the toast again. lastBack is updated on every press, including the one
        // that exits.
        if (ActivityManager.INSTANCE.isOnlyOneActivity()) {
            if (SystemClock.elapsedRealtime() - lastBack < 2000) {
                super.onBackPressed();
                CgAntiAddiction.getInstance().getCallback().exit();
            } else {
                Toast.makeText(AntiAddictionRegisterActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
            }
            lastBack = SystemClock.elapsedRealtime();
        } else {
            // With other screens beneath, back just closes this one and drops it from
            // ActivityManager, without calling the exit callback.
            super.onBackPressed();
            ActivityManager.INSTANCE.remove(this);
        }

    }

    /**
     * Fetches a server-generated account and password to prefill the form. Failures are silent:
     * they only close the progress dialog.
     */
    private void getRandomUser(final WeakReference<EditText> editTextId, final WeakReference<EditText> editTextPwd) {

        HttpUtil.get(NetPathManager.PATH_GET_RANDOM_USER, "", new TypeToken<BaseResult<LoginResult>>() {
        }.getType(), new NetCallback<BaseResult<LoginResult>>() {
            @Override
            public void onStart() {
                // Unlike the register and login requests, this one shows the dialog from onStart.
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
                LoginResult loginResultTem = result.getData();
                // Fills each field only if its view is still reachable through the weak reference.
                // A null data body only closes the dialog, which is then dismissed a second time
                // below.
                if (loginResultTem != null) {
                    if (editTextId.get() != null) {
                        editTextId.get().setText(loginResultTem.getLoginName());
                    }
                    if (editTextPwd.get() != null) {
                        editTextPwd.get().setText(loginResultTem.getLoginPassword());
                    }
                } else {
                    progressBarDialog.dismissProgress();
                }
                progressBarDialog.dismissProgress();
            }

            @Override
            public void onError(Exception e) {
                progressBarDialog.dismissProgress();
            }
        });
    }
}
