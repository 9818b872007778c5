/*
 * Runs the two account requests, fetching a random user and logging in, against the activity held
 * by CgAntiAddiction. Each request builds a progress dialog on the main thread and shows it only
 * if no reply has come within 600 ms. It then sends the request through HttpUtil and reports the
 * result through successCallback. A user received from the server is saved with
 * SharePreferenceUtil.updateUserInfo, which getRandomUser also reads first to skip the network
 * when a login name is already stored. A successful login goes on to decide, from the user's age,
 * between a play-limit dialog and continuePlay.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import android.app.Activity;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.WhiteScreenDialog;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.Func0;
import com.velnelia.opalyer.antiaddictionkit.util.Func1;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper;
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager;

import java.util.HashMap;

public class NetRequestManager {

    /**
     * Note that a null activity returns without ever calling successCallback.
     */
    public static void getRandomUser(final Func1<Boolean> successCallback) {
        final Activity activity = CgAntiAddiction.getInstance().getActivityWeakReference().get();
        if (activity == null) {
            return;
        }
        DataReportManager.INSTANCE.reportData(activity, "login_page");
        LoginResult loginResult = SharePreferenceUtil.INSTANCE.getUserInfo(activity);
        // A stored user with a non-empty login name counts as registered. The callback gets true
        // on the calling thread and no request is sent.
        if (loginResult != null) {
            String userName = loginResult.getLoginName();
            if (userName != null && !userName.isEmpty()) {
                successCallback.call(true);
                return;
            }
        }

        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override public void call() {
                final ProgressBarDialog progressBarDialog = new ProgressBarDialog(activity);
                HashMap<String, String> queryMap = new HashMap<>();
                queryMap.put("deviceId", HttpUtil.generatePhoneId(activity));
                queryMap.put("sourcePlatFrom", CgAntiAddiction.getInstance().getSourcePlatFrom() + "");
                queryMap.put("sourceGindex", CgAntiAddiction.getInstance().getSourceGindex() + "");
                String queryMsg = HttpUtil.formatQueryData(queryMap);
                // A one-element array, so the anonymous callbacks can write the flag. Any reply or
                // error sets it before the 600 ms timer fires, and the dialog then never appears.
                final boolean[] tag = {false};
                ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override public void call() {
                        if (!tag[0]) {
                            progressBarDialog.showProgress();
                        }
                    }
                }, 600);
                HttpUtil.get(NetPathManager.PATH_GET_RANDOM_USER, queryMsg,
                        new TypeToken<BaseResult<LoginResult>>() {}.getType(),
                        new NetCallback<BaseResult<LoginResult>>() {
                            @Override public void onStart() {
                            }

                            @Override
                            public void onNext(BaseResult<LoginResult> loginResultBaseResult) {
                                // Both a null body and a body whose isOk is false take the same
                                // path: an error report, a toast, hiding the dialog, and false.
                                tag[0] = true;
                                if (loginResultBaseResult == null) {
                                    DataReportManager.INSTANCE.reportData(activity, "getuser_error");
                                    ToastUtil.toast(activity, "注册失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                    return;
                                } else if (!loginResultBaseResult.isOk()) {
                                    DataReportManager.INSTANCE.reportData(activity, "getuser_error");
                                    ToastUtil.toast(activity, "注册失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                    return;
                                }

                                // Only here is the fetched user saved, so the next getRandomUser
                                // call takes the early return at the stored login name check.
                                LoginResult loginResult = loginResultBaseResult.getData();
                                if (loginResult != null) {
                                    String data = CgGsonUtil.toJson(loginResult);
                                    SharePreferenceUtil.INSTANCE.updateUserInfo(activity, data);
                                    successCallback.call(true);
                                } else {
                                    DataReportManager.INSTANCE.reportData(activity, "getuser_error");
                                    ToastUtil.toast(activity, "注册失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                }
                                // Runs after every branch that does not return early, so the
                                // dialog is hidden on success too.
                                progressBarDialog.dismissProgress();
                            }

                            // Unlike onNext, no toast is shown here, only the error report and
                            // false.
                            @Override public void onError(Exception e) {
                                tag[0] = true;
                                progressBarDialog.dismissProgress();
                                DataReportManager.INSTANCE.reportData(activity, "getuser_error");
                                successCallback.call(false);
                            }
                        });
            }
        });
    }

    /**
     * The id and password are sent as a JSON body. Unlike getRandomUser, a null activity still
     * calls successCallback with false.
     */
    public static void login(final String id, final String password,
                            final Func1<Boolean> successCallback) {
        final Activity activity = CgAntiAddiction.getInstance().getActivityWeakReference().get();
        if (activity == null) {
            successCallback.call(false);
            return;
        }
        ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
            @Override public void call() {

                final ProgressBarDialog progressBarDialog = new ProgressBarDialog(activity);
                final boolean[] tag = {false};
                ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                    @Override public void call() {
                        if (!tag[0]) {
                            progressBarDialog.showProgress();
                        }
                    }
                }, 600);
                JsonObject json = new JsonObject();
                json.addProperty("loginName", id);
                json.addProperty("loginPassword", password);

                String queryMsg = json.toString();
                HttpUtil.post(NetPathManager.PATH_LOGIN, queryMsg,
                        new TypeToken<BaseResult<LoginResult>>() {}.getType(),
                        new NetCallback<BaseResult<LoginResult>>() {
                            @Override public void onStart() {
                            }

                            @Override
                            public void onNext(BaseResult<LoginResult> loginResultBaseResult) {
                                tag[0] = true;
                                if (loginResultBaseResult == null) {
                                    ToastUtil.toast(activity, "登录失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                    return;
                                } else if (!loginResultBaseResult.isOk()) {
                                    ToastUtil.toast(activity, "登录失败");
                                    progressBarDialog.dismissProgress();
                                    successCallback.call(false);
                                    return;
                                }

                                LoginResult loginResult = loginResultBaseResult.getData();
                                if (loginResult != null) {

                                    // The page callback is optional and is skipped when none is
                                    // set.
                                    if (CgAntiAddiction.getInstance().getPageCallback() != null){
                                        CgAntiAddiction.getInstance().getPageCallback().currentPage("7", "-1");
                                    }

                                    try {
                                        // The login time is taken from the boot-relative clock,
                                        // and the password the user typed is put back into the
                                        // saved user. On API 23 and later, updateUserInfo then
                                        // stores it encrypted apart from the JSON.
                                        loginResult.setTime(SystemClock.elapsedRealtime());
                                        loginResult.setLoginPassword(password);
                                        String data = CgGsonUtil.toJson(loginResult);
                                        SharePreferenceUtil.INSTANCE.updateUserInfo(activity, data);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    int age = loginResult.getAge();
                                    // An age of 0 is treated like 18 or over. For example, age 16
                                    // shows the play-limit dialog, while ages 0 and 18 call
                                    // continuePlay.
                                    if ((age < 18) && (age != 0)) {
                                        //用户未成年
                                        PlayLimitTipDialog contentDialog = new PlayLimitTipDialog(
                                                activity).build();
                                        contentDialog.show();
                                    } else {
                                        //可继续游戏
                                        CgAntiAddiction.getInstance().getCallback().continuePlay();
                                    }
                                    // Reported, and true returned, whichever of the two age
                                    // branches ran.
                                    DataReportManager.INSTANCE.reportData(activity, "login_success");
                                    successCallback.call(true);
                                } else {
                                    progressBarDialog.dismissProgress();
                                    ToastUtil.toast(activity, "登录失败");
                                    successCallback.call(false);
                                }
                                progressBarDialog.dismissProgress();
                            }

                            @Override public void onError(Exception e) {
                                tag[0] = true;
                                progressBarDialog.dismissProgress();
                                // When the network check fails, the dialog is shown again and then
                                // a chain of timers runs with no new request: 60000 ms later the
                                // dialog is hidden and a toast is shown, 2000 ms after that a
                                // WhiteScreenDialog appears, and 2000 ms later it is hidden and
                                // continuePlay runs. In total that is about 64 s. successCallback
                                // is never called on this path.
                                if (!HttpUtil.checkNetStatus()) {
                                    ToastUtil.toast(activity, "网络异常, 60s后重试");
                                    progressBarDialog.showProgress();
                                    ThreadSwitchHelper.getInstance().doOnUiThread(new Func0() {
                                        @Override public void call() {
                                            progressBarDialog.dismissProgress();
                                            ToastUtil.toast(activity, "网络异常,重试失败");
                                            ThreadSwitchHelper.getInstance()
                                                    .doOnUiThread(new Func0() {
                                                        @Override public void call() {

                                                            WhiteScreenDialog whiteScreenDialog = new WhiteScreenDialog(
                                                                    activity);
                                                            whiteScreenDialog.showProgress();
                                                            ThreadSwitchHelper.getInstance()
                                                                    .doOnUiThread(new Func0() {
                                                                        @Override
                                                                        public void call() {
                                                                            whiteScreenDialog.dismissProgress();
                                                                            CgAntiAddiction
                                                                                    .getInstance()
                                                                                    .getCallback()
                                                                                    .continuePlay();
                                                                        }
                                                                    }, 2000);
                                                        }
                                                    }, 2000);
                                        }
                                    }, 60000);
                                } else {
                                    // With the network up, any error is reported to the user as a
                                    // failed login.
                                    ToastUtil.toast(activity, "登录失败");
                                    successCallback.call(false);
                                }
                            }
                        });
            }
        });
    }
}
