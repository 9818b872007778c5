/*
 * Calls a host Fragment forwards to PermissionHelper: the fragment reference, the permission
 * answers and the return from settings.
 */
package com.tds.common.permission;

import android.app.Fragment;
import android.content.Intent;

interface ResultListener {

  //设置Fragment
  void setFragment(Fragment fragment);

  //权限请求结果回调
  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

  //从设置页返回
  void onActivityResult(int requestCode, int resultCode, Intent data);
}
