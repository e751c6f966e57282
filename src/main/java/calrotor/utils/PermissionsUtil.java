package calrotor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;

// Permissions Util
public class PermissionsUtil {

    private static final String TAG = "PermissionsUtil";

    private static final int PERMISSION_REQUEST_STORAGE = 104;

    /**
     * Holds the activity during a checkPermissions(Activity) call; the private
     * checkPermissions() dereferences it, so that public overload must run first.
     */
    private static Activity activity;

    private static ArrayList<String> permissionsList;
    /**
     * Only ever added to, never cleared, so a permission revoked later stays listed, and repeated
     * checks can add the same name more than once.
     */
    private static ArrayList<String> grantedPermissions;

    static {
        // Create the permissions list
        PermissionsUtil.permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.INTERNET);

        grantedPermissions = new ArrayList<>();
    }


    // Returns whether permission is granted
    public static boolean isPermissionGranted(String permission) {
        return grantedPermissions.contains(permission);
    }


    /**
     * Get permission allowed
     *
     * @param activity The activity to check allowed permissions against
     */
    public static void checkPermissions(Activity activity) {
        PermissionsUtil.activity = activity;
        PermissionsUtil.checkPermissions();
        PermissionsUtil.activity = null;
    }


    /**
     * Method that accepts the return from requesting the permissions.
     *
     * @param requestCode The code the permissions were requested with.
     * @param permissions The requested permissions.
     * @param grantResults The results to the permissions request.
     */
    public static void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult");
        // Results carrying any other request code are ignored, so only answers to this class's own
        // request are recorded.
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            for (int i=0; i<permissions.length; i++) {
                String permission = permissions[i];
                // grantResults is read at the same index as permissions, so the two arrays must
                // have equal length.
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_GRANTED) {
                    PermissionsUtil.grantedPermissions.add(permission);
                }
            }
        }
    }


    /**
     * Check if the program has all its required permissions.
     *
     */
    private static void checkPermissions() {
        Log.d(TAG, "checkPermissions");
        // Check For Android Marshmallow
        if (android.os.Build.VERSION.SDK_INT >= 23) {

            // Permissions already held are recorded as granted right away; only the rest are
            // requested, and their results arrive through onRequestPermissionsResult.
            ArrayList<String> requestablePermissionsList = new ArrayList<>();
            for (String permission : PermissionsUtil.permissionsList) {
                if (activity.checkCallingOrSelfPermission(permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    requestablePermissionsList.add(permission);                }
                else {
                    PermissionsUtil.grantedPermissions.add(permission);
                }
            }

            // Requesting with an empty array is skipped, so no prompt appears when everything is
            // already held.
            if (requestablePermissionsList.size() > 0) {
                String[] requestablePermissions = requestablePermissionsList.toArray(
                        new String[requestablePermissionsList.size()]);
                // Request Permission From The User
                activity.requestPermissions(requestablePermissions, PERMISSION_REQUEST_STORAGE);
            }
        }
        else {
            // Below API 23 permissions are granted at install time, so every listed permission
            // counts as granted.
            grantedPermissions.addAll(permissionsList);
        }
    }


    /**
     * Method that checks a specific activity for permissions
     *
     * @param activity the given activity to check on Android 6.0 and later
     *
     * @return boolean whether permission is granted
     */
    public static boolean checkPermission(Activity activity, String permission) {
        // Starts true so that below API 23 the method always reports the permission as granted.
        boolean permitted = true;

        // Check For Android Marshmallow
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (activity.checkCallingOrSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                permitted = false;
            }
        }

        return permitted;
    }
}
