/*
 * Shows a modal form for a real name and an 18-character ID number and checks both locally. It
 * then posts them, with the stored account's login name, to the certification path, and on a good
 * answer overwrites the stored account with the returned one, which carries the age. Local check
 * failures and server failures only show a toast and leave the dialog open for another try.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.NetPathManager;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil;

/**
 * Asks an account with no verified age for its real name and ID number and sends them to the
 * sign-in service; the account it answers (with the age from the ID card) replaces the stored one.
 */
public final class RealNameTipDialog extends BaseDialog {

    private final Activity activity;

    public RealNameTipDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Sets the texts and buttons and returns this for chaining; the submit button does nothing
     * until this has run, because its listener is attached here.
     */
    public final RealNameTipDialog build() {
        this.setTitle("实名认证");
        this.setMessage("根据国家防沉迷规定，游戏用户需要实名认证，请填写您的真实姓名和身份证号。");
        this.setInputName1("姓名");
        this.setInputName2("身份证号");
        this.setPositive("提交");
        this.setNegtive("稍后");
        // Back and outside taps are both ignored, so the dialog closes through 稍后 or a successful
        // submit.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setOnClickBottomListener(new OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                certify();
            }

            @Override
            public void onNegtiveClick() {
                dismiss();
            }
        });
        return this;
    }

    private void certify() {
        String name = getEditText1().getText().toString();
        String idCard = getEditText2().getText().toString();
        // Checks run in order and stop at the first failure, with nothing sent: an empty name
        // first, then an ID whose length is not exactly 18.
        if (name.isEmpty()) {
            ToastUtil.toast(activity, "姓名不能为空");
            return;
        }
        // Only the length is checked: a 17-digit number is rejected here, while 18 letters pass
        // and go to the server.
        if (idCard.length() != 18) {
            ToastUtil.toast(activity, "请输入18位身份证号");
            return;
        }
        LoginResult user = SharePreferenceUtil.INSTANCE.getUserInfo(activity);
        JsonObject jsonObject = new JsonObject();
        // With no stored account the loginName property is written as JSON null and the request is
        // still sent.
        jsonObject.addProperty("loginName", user != null ? user.getLoginName() : null);
        jsonObject.addProperty("userName", name);
        jsonObject.addProperty("idCard", idCard);
        // The anonymous TypeToken subclass keeps the full generic type BaseResult<LoginResult>, so
        // the answer's data is parsed as a LoginResult.
        HttpUtil.post(NetPathManager.PATH_USER_CERTIFICATION, jsonObject.toString(), new TypeToken<BaseResult<LoginResult>>() {
        }.getType(), new NetCallback<BaseResult<LoginResult>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(BaseResult<LoginResult> result) {
                // A failed answer or one with no account keeps the dialog open and shows the
                // server's message after the failure text.
                if (!result.isOk() || result.getData() == null) {
                    ToastUtil.toast(activity, "认证失败 " + result.getMsg());
                    return;
                }
                // The returned account is stored as JSON in place of the old one, so later reads
                // of the stored user see its age.
                SharePreferenceUtil.INSTANCE.updateUserInfo(activity, CgGsonUtil.toJson(result.getData()));
                dismiss();
            }

            @Override
            public void onError(Exception exception) {
                // Any error HttpUtil reports shows only the generic failure text; the dialog stays
                // open.
                ToastUtil.toast(activity, "认证失败");
            }
        });
    }
}
