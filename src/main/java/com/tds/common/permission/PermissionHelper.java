/*
 * Runs Android runtime permission requests through a host Fragment and reports the outcome to a
 * PermissionCallback. The caller starts with the public requestPermissions, and the host must
 * forward its onRequestPermissionsResult and onActivityResult calls here. handleResult sorts each
 * answer into three sets: granted, denied but askable again, and permanently denied. If any
 * permission is permanently denied on the first pass, the helper shows ForwardSettingDialog or
 * opens the app settings page directly. On the return from settings it asks again under a separate
 * request code and reports the result of that second pass. The result sets live on the instance
 * across calls.
 */
package com.tds.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionHelper implements ResultListener, DialogListener {

    /**
     * These request codes tell apart the first ask (1), the settings page (2) and the ask after
     * returning from settings (3); handleResult branches on 1 versus 3.
     */
    private final static int REQUESTPERMISSIONS = 1;

    private final static int REQUESTSETTING = 2;

    private final static int REQUESTAGAIN = 3;

    private Fragment fragment;

    /**
     * Holds the set from the latest request, and handleResult checks all of it against
     * grantedPermissions. After a return from settings it is the same object as
     * pendingPermissions.
     */
    private Set<String> permissions = new HashSet<>();

    //已经授权权限
    private Set<String> grantedPermissions = new HashSet<>();

    //本次申请拒绝有理由权限（用户未点拒绝且不再提示）
    private Set<String> deniedWithRationale = new HashSet<>();

    //本次申请拒绝且永久拒绝的权限（用户选中了拒绝且不再提示）
    private Set<String> deniedPermanently = new HashSet<>();

    //从设置页返回后需再次申请的永久拒绝权限
    private Set<String> pendingPermissions = new HashSet<>();

    private String title;
    private String reason;
    private String confirmText;

    /**
     * True only when both a title and a reason were given; it decides whether the user sees the
     * dialog before the settings page.
     */
    private boolean showRationale = false;

    private PermissionCallback callback;

    @Override
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The entry: the host fragment hands its onRequestPermissionsResult and onActivityResult on to
     * this helper.
     */
    public void requestPermissions(Fragment fragment, Set<String> permissions, PermissionCallback callback,
        String title, String reason, String confirmText) {
        setFragment(fragment);
        requestPermissions(permissions, callback, title, reason, confirmText, REQUESTPERMISSIONS);
    }

    private void requestPermissions(Set<String> permissions, PermissionCallback callback,
        String title, String reason, String confirmText, int requestCode) {
        this.permissions = permissions;
        this.callback = callback;
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(reason)) {
            showRationale = true;
        } else {
            showRationale = false;
        }
        // The defaults fill empty texts only after showRationale is decided, so the dialog always
        // has text while the choice still reflects what the caller passed.
        this.reason = TextUtils.isEmpty(reason) ? "前往设置页面中开启权限" :  reason;
        this.title = TextUtils.isEmpty(title) ? "权限设置" : title;
        this.confirmText = TextUtils.isEmpty(confirmText) ? "去开启" : confirmText;
        // Below Android M, permissions are granted at install, so the callback at once reports
        // every requested permission as granted, with no denials.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] array = this.permissions.toArray(new String[0]);
            // The answer arrives at the host Fragment, which must forward it to
            // onRequestPermissionsResult.
            fragment.requestPermissions(array, requestCode);
        } else {
            callback.onResult(true, new ArrayList<>(permissions), new ArrayList<String>());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code belongs to the host and is ignored.
        if (requestCode != REQUESTPERMISSIONS && requestCode != REQUESTAGAIN) {
            return;
        }
        handleResult(permissions, grantResults, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUESTSETTING) {
            return;
        }
        // Back from settings, the helper asks again only for the permanently denied permissions,
        // reusing the stored callback and texts; resultCode is not consulted.
        requestPermissions(pendingPermissions, callback, title, reason, confirmText, REQUESTAGAIN);
    }

    private void handleResult(String[] permissions, int[] grantResults, int requestCode){
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            // A grant removes the permission from both denial sets, so an earlier denial no longer
            // counts.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission);
                deniedWithRationale.remove(permission);
                deniedPermanently.remove(permission);
            } else {
                // A false answer here, after a denial, is taken as the user having chosen not to
                // be asked again.
                boolean rationale = fragment.shouldShowRequestPermissionRationale(permission);
                if (rationale) {
                    //被拒绝，但仍可再次弹出系统申请框
                    deniedWithRationale.add(permission);
                } else {
                    //被拒绝，且不会再弹出系统申请框
                    deniedPermanently.add(permission);
                    deniedWithRationale.remove(permission);
                }
            }
        }

        List<String> deniedList = new ArrayList<>();
        deniedList.addAll(deniedPermanently);
        deniedList.addAll(deniedWithRationale);
        //重新检查被拒绝的权限当前是否已被授予
        for (String permission : deniedList) {
            // The current state can show a grant even though this answer said denied; the
            // permission then moves to granted but stays in deniedPermanently.
            if (PermissionUtils.isPermissionGranted(fragment.getActivity(), permission)) {
                deniedWithRationale.remove(permission);
                grantedPermissions.add(permission);
            }
        }
        // All granted means every requested permission is among the granted ones and no denial
        // that can still be asked again.
        boolean permissionGranted = grantedPermissions.containsAll(this.permissions) &&
            deniedWithRationale.size() <= 0;
        // Example: asking for CAMERA and RECORD_AUDIO, with CAMERA granted and RECORD_AUDIO denied
        // with rationale, gives granted [CAMERA], which lacks RECORD_AUDIO. The result is false,
        // and because nothing is permanently denied the callback gets (false, [CAMERA],
        // [RECORD_AUDIO]).
        if (permissionGranted) {
            if (callback != null) {
                callback.onResult(true, new ArrayList<>(grantedPermissions), new ArrayList<>(deniedWithRationale));
            }
        } else {
            if (deniedPermanently.size() <= 0) {
                if (callback != null) {
                    callback.onResult(false, new ArrayList<>(grantedPermissions), new ArrayList<>(deniedWithRationale));
                }
            } else {
                // pendingPermissions is what onActivityResult asks for again.
                pendingPermissions.clear();
                pendingPermissions.addAll(deniedPermanently);
                // On the first pass the callback is not called yet; it comes after the round trip
                // to settings, or from close().
                if (requestCode == REQUESTPERMISSIONS) {
                    if (showRationale) {
                        showForwardSettingDialog();
                    } else {
                        openSettings();
                    }
                } else if (requestCode == REQUESTAGAIN) {
                    this.callback.onResult(false, new ArrayList<>(grantedPermissions), new ArrayList<>(deniedWithRationale));
                }
            }
        }
    }

    /**
     * The dialog gets this helper as its DialogListener, so its buttons lead to openSettings or
     * close.
     */
    private void showForwardSettingDialog() {
        ForwardSettingDialog dialog = ForwardSettingDialog.newInstance(title, reason, confirmText, this);
        dialog.show(fragment.getChildFragmentManager(), ForwardSettingDialog.TAG);
    }

    @Override
    public void openSettings() {
        Activity activity = fragment.getActivity();
        // Opens this app's details page in the system settings; the return arrives at
        // onActivityResult with REQUESTSETTING.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        if (fragment != null) {
            fragment.startActivityForResult(intent, REQUESTSETTING);
        }
    }

    @Override
    public void close() {
        // Dismissing the dialog ends the flow as not all granted, reporting what was granted so
        // far.
        callback.onResult(false, new ArrayList<>(grantedPermissions), new ArrayList<>(deniedWithRationale));
    }
}
