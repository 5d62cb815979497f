/*
 * Requests Android runtime permissions through a chain: with(host), then permissions(...), then
 * result(...), then request(). The permission list and the callback sit in static fields, so every
 * instance shares them. Each issued request stores its callback in sResultArray under a fresh
 * request code. The host must forward its own onRequestPermissionsResult to the static method of
 * the same name, which looks up the callback, re-checks the permissions and reports granted or
 * denied. When a denied permission may no longer show a rationale, a dialog offers the app's
 * settings page.
 */
package com.calderio.colorful.permission;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.SmartLedApplication;
import com.calderio.colorful.constants.Permissions;

import java.util.ArrayList;
import java.util.List;

public class PermissionReq {

    /**
     * Host passed to with(): an Activity or a Fragment.
     */
    private final Object mObject;
    /**
     * Static, so the last result() call on any instance is the callback used by the next
     * request().
     */
    private static PermissionResult mResult;
    private static String[] mPermissions;
    private static int sRequestCode;
    /**
     * Callbacks waiting for a system reply, keyed by the request code sent with them; each entry
     * is removed when its reply is handled.
     */
    private final static SparseArray<PermissionResult> sResultArray = new SparseArray<>();
    /**
     * Defaults to API 23 and is replaced by the app's real targetSdkVersion in the static block;
     * it decides which checker the lookups below use.
     */
    private static int targetSDKVersion = Build.VERSION_CODES.M;

    static {
        // Reads the installed package's target SDK once per process; if the lookup fails, the
        // default stays.
        try {
            PackageManager pm = SmartLedApplication.getContextObject().getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(SmartLedApplication.getContextObject().getPackageName(), 0);
            targetSDKVersion = pInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private PermissionReq(Object object) {
        mObject = object;
    }

    /**
     * Pre-increments, so the first code is 1 and codes stay distinct for the life of the process.
     */
    private static int genRequestCode() {
        return ++sRequestCode;
    }

    /**
     * Returns null for anything but an Activity or a Fragment, and also for a Fragment that has no
     * Activity.
     */
    private static Activity getActivity(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof Activity) {
            return (Activity) object;
        }
        if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        }
        return null;
    }

    /**
     * 此方法适用于查看 ContextCompat.checkSelfPermission 为 PERMISSION_GRANTED 的权限是否都已获得授权
     * targetSdkVersion >= 23, 未授权的权限为PackageManager.PERMISSION_DENIED
     * targetSdkVersion < 23, 未授权的权限为PackageManager.PERMISSION_GRANTED
     */
    @NonNull
    private static int[] getDeniedPermissionResults(Context context, @NonNull String[] permissions) {
        // Slot i holds the check result for permissions[i], so a caller can map a denied result
        // back to its name.
        int[] results = new int[permissions.length];
        int i = 0;
        for (String permission : permissions) {
            if (targetSDKVersion >= Build.VERSION_CODES.M) {
                results[i] = ContextCompat.checkSelfPermission(context, permission);
            } else {
                results[i] = PermissionChecker.checkSelfPermission(context, permission);
            }
            i++;
        }
        return results;
    }

    /**
     * Keeps the input order; an empty input or a fully granted set gives an empty list.
     */
    @NonNull
    @SuppressLint("WrongConstant")
    public static List<String> getDeniedPermissions(Context context, @NonNull String[] permissions) {
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            if (targetSDKVersion >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permission);
                }
            } else {
                if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permission);
                }
            }
        }
        return deniedList;
    }

    public static void onRequestPermissionsResult(Context context, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A code with no stored callback, whether from another component or already handled, is
        // ignored.
        PermissionResult result = sResultArray.get(requestCode);
        if (result == null) {
            return;
        }
        // Removed before any callback runs, so the same reply cannot fire it twice.
        sResultArray.remove(requestCode);

        // An empty permissions array means the system request was cancelled before the user
        // answered.
        if (permissions.length > 0) {
            // Re-checks the current grant state instead of reading grantResults.
            int[] deniedResults = getDeniedPermissionResults(context, permissions);
            for (int i = 0; i < deniedResults.length; i++) {
                if (deniedResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // context must be an Activity here, since getActivity returns null for any
                    // other Context. When no rationale should be shown, the settings dialog lists
                    // every permission of this reply; either way, the first denied permission ends
                    // with onDenied.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(context), permissions[i])) {
                        openSettingActivity(getActivity(context), permissions);
                    }
                    result.onDenied();
                    return;
                }
            }
            result.onGranted();
        } else {
            // Falls back to the static mPermissions, the set from the last permissions() call,
            // because the reply carries none.
            openSettingActivity(getActivity(context), mPermissions);
            result.onDenied();
        }
    }

    /**
     * Shows a confirm dialog; only OK opens the location source settings, which return to the
     * activity with requestCode.
     */
    public static void openLocationActivityForResult(Activity activity, int requestCode) {
        showMessageOKCancel(activity, activity.getString(R.string.string_permission_location_request_message), (dialog, which) -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, requestCode);
        });
    }

    @SuppressLint("StringFormatInvalid")
    private static void openSettingActivity(Activity activity, String[] permissions) {
        // Builds one numbered line per permission: for two permissions the text is a space, 1, a
        // dot and the first label, a newline, then the same with 2 and the second label. Each
        // label is the string resource that Permissions.permission2String maps the permission to.
        StringBuilder permissionsStringBuilder = new StringBuilder();
        for (int i = 0; i < permissions.length; ) {
            permissionsStringBuilder.append(" ");
            // The pre-increment makes the shown number 1-based, which is why the array is then
            // indexed with i - 1.
            permissionsStringBuilder.append(++i);
            permissionsStringBuilder.append('.');
            permissionsStringBuilder.append(activity.getString(Permissions.permission2String.get(permissions[i - 1])));
            permissionsStringBuilder.append('\n');
        }
        // The list is formatted into the request message; OK opens this app's details page in
        // system settings, found by its package URI.
        showMessageOKCancel(activity, activity.getString(R.string.string_permission_request_message, permissionsStringBuilder.toString()),
                (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Log.d("ContentValues", "getPackageName(): " + activity.getPackageName());
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                });
    }

    /**
     * 直接请求权限，不会判断是否授权
     *
     * @param object      Activity 或 Fragment
     * @param permissions 需要的权限
     * @param requestCode 请求码
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissions(Object object, String[] permissions, int requestCode) {
        // An AppCompatActivity goes through ActivityCompat, a plain Activity through the framework
        // call, and a Fragment through its own method so the reply reaches the fragment; any other
        // object sends nothing. This is only reached from request(), after the API 23 check.
        if (object instanceof AppCompatActivity) {
            ActivityCompat.requestPermissions((Activity) object, permissions, requestCode);
        } else if (object instanceof Activity) {
            ((Activity) object).requestPermissions(permissions, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment) object).requestPermissions(permissions, requestCode);
        }
    }

    private static void showMessageOKCancel(Activity activity, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The host is only checked when request() runs.
     */
    public static PermissionReq with(Activity activity) {
        return new PermissionReq(activity);
    }

    public static PermissionReq with(Fragment fragment) {
        return new PermissionReq(fragment);
    }

    public PermissionReq permissions(String... permissions) {
        // Stored statically, so this also changes the set used by the empty-reply fallback in
        // onRequestPermissionsResult.
        mPermissions = permissions;
        return this;
    }

    /**
     * 调用入口
     */
    public void request() {
        // Below API 23, permissions are granted at install time, so the callback fires at once
        // without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (mResult != null) {
                mResult.onGranted();
            }
            return;
        }
        Activity activity = getActivity(mObject);
        // Throws when the host is not an Activity or Fragment, or when a Fragment is detached.
        if (activity == null) {
            throw new IllegalArgumentException(mObject.getClass().getName() + " is not supported");
        }

        final List<String> deniedPermissions = getDeniedPermissions(activity, mPermissions);
        // When everything is already granted, onGranted runs synchronously and no system request
        // is made.
        if (deniedPermissions.isEmpty()) {
            if (mResult != null) {
                mResult.onGranted();
            }
            return;
        }
        int requestCode = genRequestCode();
        String[] deniedPermissionArray = deniedPermissions.toArray(new String[deniedPermissions.size()]);
        // Only the denied subset is requested. The callback is stored after the call, and the
        // reply comes later through onRequestPermissionsResult. A null mResult is stored too,
        // which makes that reply a no-op.
        requestPermissions(mObject, deniedPermissionArray, requestCode);
        sResultArray.put(requestCode, mResult);
    }

    public PermissionReq result(PermissionResult result) {
        // Static, so it is shared with every other instance.
        mResult = result;
        return this;
    }

}
