/*
 * Callback for a permission request: onGranted when all are granted, otherwise onDenied.
 */
package com.calderio.colorful.permission;

/**
 * 权限请求-结果回调
 */

public interface PermissionResult {

    void onGranted();

    void onDenied();

}
