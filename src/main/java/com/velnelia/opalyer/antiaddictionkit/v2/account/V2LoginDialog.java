/*
 * Shows the account login screen for the anti-addiction flow: it themes the views, loads optional
 * custom images off the UI thread, and either prefills the account fields from the cached user
 * record or asks the server for a random account. On a login tap it validates the input, posts the
 * credentials and saves the returned record. It then either shows a play-limit dialog or hands
 * control back through the host callback, depending on the returned age. One lazily created
 * progress dialog is shared by both requests. The user record in SharePreferenceUtil is written by
 * both requests and read on the next onCreate, so a fetched random account is reused instead of
 * fetched again.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.AgeLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.BaseActivityDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.SecretTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.WhiteScreenDialog;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.Func1;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.StringUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录dialog
 */
public final class V2LoginDialog extends BaseActivityDialog {

    /**
     * Wrapped in a Lazy so the ProgressBarDialog is built only on the first getProgressBarDialog()
     * call; every later call returns that same instance, so show and dismiss calls from both
     * requests act on one dialog.
     */
    private final Lazy<ProgressBarDialog> progressBarDialogLazy;

    /**
     * Appended to a displayed default password and removed again before login. For example,
     * "abc123" is shown with this suffix after it, and the login request sends "abc123". Because
     * String.replace removes every occurrence, a typed password containing this text would also
     * lose it.
     */
    final String suffix = "(默认密码之后可改)";

    /**
     * The layout is passed to BaseActivityDialog; only the lazy initializer is set up here, so no
     * progress dialog exists until one is needed.
     */
    public V2LoginDialog(final Context context) {
        super(context, com.hhcoco.wangliang.mylibrary.R.layout.v2_login_activity);
        Intrinsics.checkParameterIsNotNull(context, "context");
        progressBarDialogLazy = LazyKt.lazy(new Function0<ProgressBarDialog>() {
            public final ProgressBarDialog invoke() {
                return new ProgressBarDialog(context);
            }
        });
    }

    /**
     * Time of the previous back-key release in elapsedRealtime milliseconds; it starts at 0, so on
     * a device that has been up more than two seconds the first press only shows the hint.
     */
    private long lastBack;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DateUtil.INSTANCE.getServiceDate();

        // A back press must be repeated within two seconds to exit; the key is consumed either
        // way, so the dialog is never dismissed by back.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Intrinsics.checkExpressionValueIsNotNull(event, "event");
                    // Only ACTION_UP is counted; ACTION_DOWN falls through to return false. For
                    // example, a release at 10000 ms followed by one at 11500 ms gives a gap of
                    // 1500 < 2000, so exit() is called; a gap of 2500 shows the hint again.
                    if (event.getAction() == KeyEvent.ACTION_UP) {//每次点击都会触发两次，所以过滤一次
                        if (SystemClock.elapsedRealtime() - lastBack < 2000) {
                            CgAntiAddiction.getInstance().getCallback().exit();
                        } else {
                            ToastUtil.toast(getContext(), "再按一次退出");
                        }
                        // Updated after both branches, so each hint press starts a fresh
                        // two-second window.
                        lastBack = SystemClock.elapsedRealtime();
                        return true;
                    }
                }
                return false;
            }
        });

        final TextView tvNameOfId = findViewById(R.id.tv_name_id);
        final ImageView imgTips = findViewById(R.id.img_tips);//年龄限制tip
        final TextView tvNameOfPwd = findViewById(R.id.tv_name_pwd);
        final TextView editTextId = findViewById(R.id.edit_id);
        final TextView editPassword = findViewById(R.id.edit_password);
        final TextView tvSecret = findViewById(R.id.tv_secret);
        final TextView tvBottomTip = findViewById(R.id.tv_bottom_tip);
        final CheckBox checkBox = findViewById(R.id.checkbox);
        //底部登陆按钮图片
        final ImageView tvLogin = findViewById(R.id.tv_login);
        final LinearLayout llAccount = findViewById(R.id.ll_account);

        //兼容cp定制登陆页面图片 切换到io线程读取图片

        ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
            @Override
            public final void call() {
                String url = CgAntiAddiction.getInstance().getLoginPicPath();
                // A null or empty path leaves the layout's default login-button image in place.
                if (url == null || url.length() == 0) {//没有定制
                    return;
                }
                //http转https
                if (url.startsWith("http://")) {
                    url = StringsKt.replace(url, "http://", "https://", false);
                }
                // Remote images are downloaded into the antiCachePic location under the app's
                // external files directory, and the result is decoded from the File handed to the
                // callback. Any other value is treated as a path relative to that directory.
                if (url.startsWith("https://")) {
                    File externalFilesDir = getContext().getExternalFilesDir(null);
                    HttpUtil.downLoadFromUrl(url, (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null) + File.separator + "antiCachePic", new Func1<File>() {
                        @Override
                        public final void call(final File p) {
                            final Drawable drawable = Drawable.createFromPath(p != null ? p.getPath() : null);
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public final void call() {
                                    tvLogin.setImageDrawable(drawable);
                                    // adjustViewBounds with CENTER_CROP lets a custom image of any
                                    // size fill the button's bounds.
                                    tvLogin.setAdjustViewBounds(true);
                                    tvLogin.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            });
                        }
                    });
                } else {//本地图片
                    File externalFilesDir = getContext().getExternalFilesDir(null);
                    final Drawable drawable = Drawable.createFromPath(
                            (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null) + File.separator + url);
                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                        @Override
                        public final void call() {
                            tvLogin.setImageDrawable(drawable);
                            tvLogin.setAdjustViewBounds(true);
                            tvLogin.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        }
                    });
                }
            }
        });
        //兼容cp定制年龄图片
        ThreadSwitchHelper.getInstance().doInBackGround(new Func0() {
            @Override
            public final void call() {
                // Unlike the login image, this one is read straight from the URL stream with no
                // file cache. Any IOException is printed and leaves the default age-limit image
                // unchanged.
                try {
                    String url = CgAntiAddiction.getInstance().getAgeLimitPicPath();
                    if (url == null || url.length() == 0) {//没有定制
                        return;
                    }
                    //http转https
                    if (url.startsWith("http://")) {
                        url = StringsKt.replace(url, "http://", "https://", false);
                    }
                    if (url == null) {
                        Intrinsics.throwNpe();
                    }
                    if (url.startsWith("https://")) {
                        final Drawable drawable;
                        // try-with-resources closes the network stream once decoding finishes,
                        // including when decoding throws.
                        try (InputStream stream = new URL(url).openStream()) {
                            drawable = Drawable.createFromStream(stream, "ageLimit.jpg");
                        }
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                            @Override
                            public final void call() {
                                imgTips.setImageDrawable(drawable);
                            }
                        });
                    } else {//本地图片
                        File externalFilesDir = getContext().getExternalFilesDir(null);
                        final Drawable drawable = Drawable.createFromPath(
                                (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null) + File.separator + url);
                        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                            @Override
                            public final void call() {
                                imgTips.setImageDrawable(drawable);
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


        // viewStyle 1 selects black text, a white panel and a black checkbox; any other value
        // selects white text, a dark panel and a white checkbox. The bottom tip always uses a
        // fixed grey.
        int textColor = getContext().getResources().getColor(CgAntiAddiction.getInstance().getViewStyle() == 1 ? R.color.black : R.color.white);
        tvNameOfId.setTextColor(textColor);
        tvNameOfPwd.setTextColor(textColor);
        tvBottomTip.setTextColor(Color.parseColor("#cccccc"));
        editTextId.setTextColor(textColor);
        editPassword.setTextColor(textColor);
        llAccount.setBackgroundResource(CgAntiAddiction.getInstance().getViewStyle() == 1 ? R.drawable.bg_main_view_white : R.drawable.bg_main_view_black);
        checkBox.setButtonDrawable(CgAntiAddiction.getInstance().getViewStyle() == 1 ? R.drawable.bg_checkbox_black : R.drawable.bg_checkbox_white);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        imgTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                new AgeLimitTipDialog(getContext()).build().show();
            }
        });
        // The text is 13 characters: indices 0 to 7 hold the agreement phrase and 7 to 13 hold the
        // bracketed policy title. That is why the link span covers 7–13 and the colour span covers
        // 0–7.
        SpannableStringBuilder spannableString = new SpannableStringBuilder("我已阅读并同意《隐私政策》");
        ClickableSpan clickSpan = new ClickableSpan() {
            public void onClick(View widget) {
                Intrinsics.checkParameterIsNotNull(widget, "widget");
                SecretTipDialog secretTipDialog = new SecretTipDialog(getContext());
                secretTipDialog.build().show();

            }

            public void updateDrawState(TextPaint ds) {
                Intrinsics.checkParameterIsNotNull(ds, "ds");
                super.updateDrawState(ds);
                // Link text is drawn in the blue colour resource with no underline, overriding the
                // default link style.
                ds.setColor(getContext().getResources().getColor(R.color.blue));
                ds.setUnderlineText(false); //去掉下划线

            }
        };
        spannableString.setSpan(clickSpan, 7, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ForegroundColorSpan preColorSpan = new ForegroundColorSpan(textColor);
        spannableString.setSpan(preColorSpan, 0, 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is required for the ClickableSpan to receive taps; without it the
        // policy text would not open SecretTipDialog.
        tvSecret.setMovementMethod(LinkMovementMethod.getInstance());
        tvSecret.setText(spannableString);
        //修复点击之后文字背景变色问题
        tvSecret.setHighlightColor(Color.TRANSPARENT);
        // A cached record shows its name, and also its password with the suffix if the password is
        // not blank. A random account is fetched only when no record exists, so a record with an
        // empty name leaves both fields empty.
        LoginResult infoBean = SharePreferenceUtil.INSTANCE.getUserInfo(getContext());
        if (infoBean != null) {
            //有缓存的用户信息就直接显示
            String userName = infoBean.getLoginName();
            if (userName != null && !userName.isEmpty()) {
                editTextId.setText(userName);
            }
            if (userName != null && !userName.isEmpty()) {
                String userPwd = infoBean.getLoginPassword();
                if (userPwd != null && !StringsKt.isBlank(userPwd)) {
                    editPassword.setText(infoBean.getLoginPassword() + suffix);
                }
            }
        } else {
            getRandomUser(new WeakReference<TextView>(editTextId), new WeakReference<TextView>(editPassword));
        }

        //焦点改变，作校验
        editTextId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String id = editTextId.getText().toString();
                if (id.length() == 0) {
                        ToastUtil.toast(getContext(), "账号不能为空");
                        return;
                    }
                }
            }
        });

        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public final void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String password = editPassword.getText().toString();
                            if (password.length() == 0) {
                                ToastUtil.toast(getContext(), "密码不能为空");
                                return;
                            } else if (!StringUtil.INSTANCE.checkPassword(password)) {
                                ToastUtil.toast(getContext(), "请输入4-16位密码，首位必须为字母或数字");
                                return;
                            }
                        }
                    }
                });
        // A Ref holder lets the anonymous click listener update the last-click time across taps.
        final Ref.LongRef lastClick = new Ref.LongRef();
        lastClick.element = 0L;
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Taps within 3000 ms of the last accepted tap are ignored. The time is stored
                // before the checkbox check, so a tap rejected for the unchecked box still starts
                // a new three-second window.
                if (SystemClock.elapsedRealtime() - lastClick.element < 3000) {
                    //3秒内多次登陆过滤
                    return;
                } else {
                    lastClick.element = SystemClock.elapsedRealtime();
                }

                //协议未勾选
                if (!checkBox.isChecked()) {
                    ToastUtil.toast(getContext(), "请阅读并同意隐私政策");
                    return;
                }
                String id = editTextId.getText().toString();
                String password = editPassword.getText().toString().replace(suffix, "");//去掉默认密码的提示后缀
                // The empty-account and password-format checks run only when
                // HttpUtil.checkNetStatus() reports a connection. Otherwise the request is sent as
                // entered, and its outcome is handled in onError.
                if (HttpUtil.checkNetStatus()) {
                    if (id.length() == 0) {
                        ToastUtil.toast(getContext(), "账号不能为空");
                        return;
                    } else if (!StringUtil.INSTANCE.checkPassword(password)) {
                        ToastUtil.toast(getContext(), "请输入4-16位密码，首位必须为字母或数字");
                        return;
                    }
                }
                // Set to true when any response arrives. The progress dialog is posted with a 600
                // ms delay and checks this flag, so a reply within 600 ms never flashes the
                // dialog.
                final Ref.BooleanRef tag = new Ref.BooleanRef();
                tag.element = false;
                ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override
                    public final void call() {
                        if (!tag.element) {
                            getProgressBarDialog().showProgress();
                        }
                    }
                }, 600);
                // The body is a JSON object with loginName and loginPassword, where the password
                // has the default-password suffix already removed.
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("loginName", id);
                jsonObject.addProperty("loginPassword", password);
                String queryMsg = jsonObject.toString();
                HttpUtil.post(NetPathManager.PATH_LOGIN, queryMsg, new TypeToken<BaseResult<LoginResult>>() {
                }.getType(), new NetCallback<BaseResult<LoginResult>>() {
                    public void onStart() {
                    }

                    public void onNext(BaseResult<LoginResult> entity) {
                        tag.element = true;
                        if (entity == null) {
                        ToastUtil.toast(getContext(), "登录失败");
                            getProgressBarDialog().dismissProgress();
                            return;
                        }
                        // Both a null response and a non-ok result show the same failure toast and
                        // hide the progress dialog without touching the cache.
                        if (!entity.isOk()) {
                            ToastUtil.toast(getContext(), "登录失败");
                            getProgressBarDialog().dismissProgress();
                            return;
                        }
                        final LoginResult login = entity.getData();
                        if (login != null) {
                            if (CgAntiAddiction.getInstance().getPageCallback() != null) {
                                CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                            }
                            int age;
                            try {

                                // The record is saved with the elapsedRealtime time and the plain
                                // password the user sent, so the next onCreate can prefill it. Any
                                // exception while serialising or saving is printed, and the age
                                // routing below still runs.
                                login.setTime(SystemClock.elapsedRealtime());
                                login.setLoginPassword(password);
                                String json = CgGsonUtil.toJson(login);
                                SharePreferenceUtil.INSTANCE.updateUserInfo(getContext(), json);//保存用户数据
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            age = login.getAge();
                            // An age of 0 goes to the continue branch like an adult. For example,
                            // 16 shows PlayLimitTipDialog, while 0 or 20 calls continuePlay(). The
                            // login dialog is dismissed in both cases.
                            if (age < 18 && age != 0) {
                                new PlayLimitTipDialog(getContext()).build().show();
                                dismiss();
                            } else {
                                CgAntiAddiction.getInstance().getCallback().continuePlay();
                                dismiss();
                            }
                            // Reported after either age branch, so it records every login that
                            // returned data.
                            DataReportManager.INSTANCE.reportData(getContext(), "login_success");
                        } else {
                            getProgressBarDialog().dismissProgress();
                            ToastUtil.toast(getContext(), "登录失败");
                        }
                        getProgressBarDialog().dismissProgress();

                    }

                    // When the network is down, the progress dialog stays up for 60 s, then a
                    // failure toast replaces it. After another 2 s a WhiteScreenDialog appears,
                    // and 2 s after that it is dismissed and continuePlay() is called, about 64 s
                    // after the error. With a connection present, only the failure toast is shown.
                    public void onError(Exception e) {
                        tag.element = true;
                        getProgressBarDialog().dismissProgress();
                        if (!HttpUtil.checkNetStatus()) {
                            ToastUtil.toast(getContext(), "网络异常, 60s后重试");
                            getProgressBarDialog().showProgress();
                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                @Override
                                public final void call() {
                                    ToastUtil.toast(getContext(), "网络异常,重试失败");
                                    getProgressBarDialog().dismissProgress();
                                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                        @Override
                                        public final void call() {
                                            final WhiteScreenDialog whiteScreenDialog = new WhiteScreenDialog(getContext());
                                            whiteScreenDialog.showProgress();
                                            ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                                @Override
                                                public final void call() {
                                                    whiteScreenDialog.dismissProgress();
                                                    CgAntiAddiction.getInstance().getCallback().continuePlay();
                                                }
                                            }, 2000);
                                        }
                                    }, 2000);
                                }
                            }, 60 * 1000);
                        } else {
                            ToastUtil.toast(getContext(), "登录失败");
                        }
                    }
                });
            }
        });
        // Reported each time onCreate runs, before any login attempt.
        DataReportManager.INSTANCE.reportData(getContext(), "login_page");
    }

    /**
     * The query is built from the device id, sourcePlatFrom and sourceGindex. The fields are held
     * through WeakReferences, so a late response can still fill any views that remain and does
     * nothing for those already gone.
     */
    private final void getRandomUser(final WeakReference<TextView> editTextId, final WeakReference<TextView> editTextPwd) {
        Map<String, String> map = new HashMap();
        map.put("deviceId", HttpUtil.generatePhoneId(getContext()));
        map.put("sourcePlatFrom", "" + CgAntiAddiction.getInstance().getSourcePlatFrom());
        map.put("sourceGindex", "" + CgAntiAddiction.getInstance().getSourceGindex());
        final String queryMsg = HttpUtil.formatQueryData(map);

        final Ref.BooleanRef tag = new Ref.BooleanRef();
        tag.element = false;
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override
            public final void call() {
                if (!tag.element) {
                    // This uses the same 600 ms delayed-progress pattern as login, with its own
                    // flag, so the two requests do not hide each other's dialog.
                    getProgressBarDialog().showProgress();//请求已返回就不再显示加载框
                }
            }
        }, 600);
        HttpUtil.get(NetPathManager.PATH_GET_RANDOM_USER,
                queryMsg,
                new TypeToken<BaseResult<LoginResult>>() {
                }.getType(),
                new NetCallback<BaseResult<LoginResult>>() {
                    public void onStart() {
                    }

                    // A failed request reports getuser_error and leaves both fields empty; nothing
                    // is cached, so the next onCreate requests a new random account.
                    public void onError(Exception e) {
                        Intrinsics.checkParameterIsNotNull(e, "exception");
                        tag.element = true;
                        getProgressBarDialog().dismissProgress();
                        DataReportManager.INSTANCE.reportData(getContext(), "getuser_error");
                    }

                    public void onNext(BaseResult<LoginResult> entity) {
                        tag.element = true;
                        if (entity == null) {
                            DataReportManager.INSTANCE.reportData(getContext(), "getuser_error");
                            getProgressBarDialog().dismissProgress();
                            return;
                        }
                        if (!entity.isOk()) {
                            DataReportManager.INSTANCE.reportData(getContext(), "getuser_error");
                            getProgressBarDialog().dismissProgress();
                            return;
                        }
                        final LoginResult login = entity.getData();
                        if (login != null) {
                            if (editTextId.get() != null) {
                                TextView idView = editTextId.get();
                                if (idView == null) {
                                    Intrinsics.throwNpe();
                                }
                                Intrinsics.checkExpressionValueIsNotNull(idView, "editTextId.get()!!");
                                // The name is set as returned. The password gets the suffix added,
                                // and login removes it again before sending.
                                idView.setText(login.getLoginName());
                            }

                            if (editTextPwd.get() != null) {
                                TextView pwdView = editTextPwd.get();
                                if (pwdView == null) {
                                    Intrinsics.throwNpe();
                                }
                                Intrinsics.checkExpressionValueIsNotNull(pwdView, "editTextPwd.get()!!");
                                pwdView.setText(login.getLoginPassword() + suffix);
                            }
                            // The fetched account is cached immediately, before any login, so
                            // reopening the dialog shows the same account instead of requesting a
                            // new one.
                            String json = CgGsonUtil.toJson(login);
                            Intrinsics.checkExpressionValueIsNotNull(json, "json");
                            SharePreferenceUtil.INSTANCE.updateUserInfo(getContext(), json);
                        } else {
                            DataReportManager.INSTANCE.reportData(getContext(), "getuser_error");
                            getProgressBarDialog().dismissProgress();
                        }
                        getProgressBarDialog().dismissProgress();

                    }
                });
    }

    /**
     * Used by both request callbacks and the delayed show tasks; the first call here creates the
     * dialog through the Lazy.
     */
    final ProgressBarDialog getProgressBarDialog() {
        return progressBarDialogLazy.getValue();
    }
}
