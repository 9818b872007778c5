/*
 * Receives the final outcome of a PermissionHelper request: overall success, the granted
 * permissions and the denials that can be asked again.
 */
package com.tds.common.permission;

import java.util.List;

public interface PermissionCallback {
    /**
     * isAllGranted:是否获取了所有权限
     * grantedPermissions:被授予权限,
     * deniedWithRationale:被拒绝但仍可再次申请的权限
     */
    public void onResult(boolean isAllGranted, List<String> grantedPermissions, List<String> deniedWithRationale);
}
