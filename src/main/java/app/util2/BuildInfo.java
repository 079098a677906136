package app.util2;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.belrorix.voxox.internal.VoxoxApp;

import java.util.List;

/**
 * Build and device info, such as app version, OS version and device model.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BuildInfo {

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Will check running build against L
     *
     * @return true if build is Lollipop or Later
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Will check running build against KitKat
     *
     * @return true if build is exactly KitKat
     */
    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    /**
     * Will check running build against KitKat
     *
     * @return true if build is KitKat or Later
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Will check running build against JellyBean MR1
     *
     * @return true if build is JellyBean MR1 or Later
     */
    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Will check running build against JellyBean MR2
     *
     * @return true if build is JellyBean MR2 or Later
     */
    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }


    public static boolean isNougatMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isOreoMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    }

    /**
     * Will check if any activity on the device can handle the intent
     *
     * @return true if at least one activity matches
     */
    static boolean hasActivityFor(Intent intent) {
        PackageManager packageManager = VoxoxApp.getInstance().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * @return device model
     */
    static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * @return app version name
     */
    public static String getAppVersion() {
        return getVersionName();
    }

    /**
     * @return OS version
     */
    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersionName(){
        return "3.21.0";
    }
}
