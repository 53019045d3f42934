/*
 * Reads device, build, display, locale and package facts through the application context and
 * formats them three ways: a readable summary, a "+"-joined device string and a StatsParams map.
 * The private getters are shared by all three outputs, which differ only in which fields they pick
 * and how they lay them out. A per-install id is kept in preferences and created on first request.
 * The class also answers camera-feature questions, converts pixels to dp using a lazily cached
 * density, and hashes strings to hex MD5.
 */
package com.welnonex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.welnonex.WelnonexApplication;
import com.welnonex.logic.infrastructure.Logger;
import com.welnonex.logic.infrastructure.stats.StatsParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceUtils
{

    private static final String STRING_SEPERATOR = "+";

    /**
     * Eight %s slots joined by "+"; getDeviceString fills them by position, so reordering its
     * arguments changes what each field means.
     */
    private static final String DEVICE_DATA_STRING_FORMAT = "%s" + STRING_SEPERATOR + "%s" + STRING_SEPERATOR + "%s" + STRING_SEPERATOR + "%s" + STRING_SEPERATOR + "%s" + STRING_SEPERATOR + "%s" + STRING_SEPERATOR +
            "%s" + STRING_SEPERATOR + "%s";

    /**
     * Carrier is appended before locale although it is built after it, so the result reads
     * "Version: ..., Model: ..., OS: release[brand-display], TZ: ..., Carrier: ..., Locale: en".
     */
    public static String getDeviceData()
    {
        String versionInfo = "Version: " + DeviceUtils.getClientVersion();
        String modelInfo = ", Model: " + DeviceUtils.getMaker() + " " + DeviceUtils.getModel();
        String osInfo = ", OS: " + DeviceUtils.getOSVersion() + "[" + DeviceUtils.getBrand() + "-" + DeviceUtils.getOsDetailedVersion() + "]";
        String tzInfo = ", TZ: " + DeviceUtils.getTimeZone();
        String locale = ", Locale: " + DeviceUtils.getLanguage();
        String carrierInfo = ", Carrier: " + DeviceUtils.getCarrier();
        return versionInfo + modelInfo + osInfo + tzInfo + carrierInfo + locale;
    }

    /**
     * Returns the versionName of the app's own package; if the lookup fails, the error is logged
     * and an empty string is returned instead of throwing.
     */
    public static String getClientVersion()
    {
        String version = "";
        PackageManager pm = WelnonexApplication.getApplication().getPackageManager();
        PackageInfo pi;
        // Version
        try
        {
            pi = pm.getPackageInfo(WelnonexApplication.getApplication().getPackageName(),
                    0);
            version = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.e(e, "Failed to get the version number");
        }
        return version;
    }


    public static String getDeviceString()
    {
        int version = getSDKVersion();
        String maker = getMaker();
        String model = getModel();
        String osVer = getOsDetailedVersion();
        String brand = getBrand();
        String carrier = getCarrier();
        String ppi = getDeviceDpi();
        String res = getResolution();
        // Argument order fixes the field order, maker+model+sdk+carrier+density
        // bucket+resolution+brand+display build, for example
        // "Maker+Model+29+Carrier+xhdpi+1920x1080+brand+build".
        return String.format(DEVICE_DATA_STRING_FORMAT, maker, model, version, carrier, ppi, res, brand, osVer);
    }

    private static String getResolution()
    {
        final WindowManager wm = (WindowManager) WelnonexApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
        final Display dsp = wm.getDefaultDisplay();
        int wd = dsp.getWidth();
        int hd = dsp.getHeight();
        // Height comes first, so a display 1080 wide and 1920 tall yields "1920x1080".
        return String.valueOf(hd) + "x" +
                String.valueOf(wd);
    }

    private static String getCarrier()
    {
        String carrier = "<none>";
        TelephonyManager tm = (TelephonyManager) WelnonexApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            carrier = tm.getNetworkOperatorName();
        }
        return carrier;
    }

    private static String getBrand()
    {
        return Build.BRAND;
    }

    private static String getOsDetailedVersion()
    {
        return Build.DISPLAY;
    }

    private static String getModel()
    {
        return Build.MODEL;
    }

    private static String getMaker()
    {
        return Build.MANUFACTURER;
    }

    private static int getSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    private static String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    private static String getTimeZone()
    {
        // Returns the long display name of the default time zone in the default locale, not its
        // id.
        return TimeZone.getDefault().getDisplayName();
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    private static String getDeviceDpi()
    {
        String dpi = "";
        // Only the four listed density buckets get their name; any other densityDpi, including
        // higher buckets, yields "ndpi".
        switch (WelnonexApplication.getApplication().getResources().getDisplayMetrics().densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                dpi = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpi = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpi = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpi = "xhdpi";
                break;
            default:
                dpi = "ndpi";
        }
        return dpi;
    }

    public static int getCurrentDisplayWidth()
    {
        WindowManager wm = (WindowManager) WelnonexApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Cached display density; 0 means it has not been read yet, so getScale fetches it on first
     * use and reuses it afterwards.
     */
    static float scale = 0;

    static float getScale()
    {
        if (scale == 0)
        {
            scale = WelnonexApplication.getApplication().getResources().getDisplayMetrics().density;
        }
        return scale;
    }

    public static int pixelsToDp(int pixel)
    {
        // Divides by the density and adds 0.5 before truncating, which rounds to the nearest dp.
        // At density 2.0, 301 px gives 150.5 + 0.5 = 151, while 300 px gives 150.5, truncated to
        // 150.
        return (int) (pixel / DeviceUtils.getScale() + 0.5f);
    }

    private static String generateDeviceUniqueId()
    {
        String deviceId = UUID.randomUUID().toString();
        // In contact-box mode the id is the application's mode prefix followed by the UUID.
        if (WelnonexApplication.isContactBox())
        {
            deviceId = WelnonexApplication.getApplication().getAppModePrefix() + deviceId;
        }
        return deviceId;
    }


    /***
     * Returns the Welnonex DeviceId, generating and saving it on the preferences if none was saved yet
     *
     * @return - the device unique id
     */
    public static synchronized String getDeviceUniqueId()
    {
        // Synchronized on the class, so two first calls in the process cannot each generate and
        // save a different id. Only a null stored value triggers generation.
        String deviceId = WelnonexApplication.getPreferneces().getDeviceUniqueId();
        if (deviceId == null)
        {
            deviceId = generateDeviceUniqueId();
            WelnonexApplication.getPreferneces().saveDeviceUniqueId(deviceId);
        }
        return deviceId;
    }

    public static StatsParams getDeviceInfoForStats()
    {
        StatsParams sp = new StatsParams();
        // osversion holds the integer SDK level, not the release string that getDeviceData shows.
        sp.put("osversion", DeviceUtils.getSDKVersion());
        sp.put("brand", DeviceUtils.getBrand());
        sp.put("App Version", DeviceUtils.getClientVersion());
        sp.put("resolution", DeviceUtils.getResolution());
        sp.put("dpi", DeviceUtils.getDeviceDpi());
        sp.put("carrier", DeviceUtils.getCarrier());
        sp.put("model", DeviceUtils.getModel());
        sp.put("maker", DeviceUtils.getMaker());
        sp.put("lang", DeviceUtils.getLanguage());
        sp.put("tmz", DeviceUtils.getTimeZone());
        // This call may create and persist the device id as a side effect if none was saved yet.
        sp.put("devuniqueid", DeviceUtils.getDeviceUniqueId());
        return sp;
    }

    /***
     * Check if the device has a (back facing) camera
     *
     * @return -if device has the camera,then return true
     */
    public static boolean hasCamera()
    {

        if (WelnonexApplication.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            return true;
        }
        return false;
    }

    /***
     * Check if the device has any camera, including front facing
     *
     * @return - if device has any camera, then return true
     */
    public static boolean hasAnyCamera()
    {
        // True when either a back or a front camera feature is present; hasCamera checks only the
        // back one.
        return (WelnonexApplication.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA) || WelnonexApplication.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
    }

    public static boolean hasFlash()
    {
        if (WelnonexApplication.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            return true;
        }
        return false;
    }

    public static boolean hasAutoFocus()
    {
        if (WelnonexApplication.getApplication().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
        {
            return true;
        }
        return false;
    }

    public static String getAdsDevciceId()
    {
        return "";
    }

    public final static String md5(final String s)
    {
        try
        {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII input depends
            // on it; s must not be null.
            digest.update(s.getBytes());
            final byte[] messageDigest = digest.digest();
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
            {
                // Masking with 0xFF maps the signed byte into 0..255, so byte -1 becomes "ff"
                // rather than "ffffffff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single-digit values, so 0x0a turns from "a" into "0a"; every byte takes two
                // characters and the result is 32 hex characters.
                while (h.length() < 2)
                {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch (final NoSuchAlgorithmException e)
        {
            Logger.log(Logger.LogLevel.ERROR, "Failed to create MD5 for ads device ID " + e.getMessage());
        }
        // Reached only when MD5 is unavailable; callers then get an empty string.
        return "";
    }

}
