/*
 * Actions the settings dialog reports back: open the app settings, or close.
 */
package com.tds.common.permission;

interface DialogListener {

  //打开应用权限设置页
  void openSettings();

  void close();

}
