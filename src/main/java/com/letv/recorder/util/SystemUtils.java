/*
 * A static helper that caches the package name, version code and telephony device id taken from a
 * Context, and reads device facts from Build and /proc/cpuinfo. setContext must be called before
 * the cached getters are used; until then they return their initial values. The other getters read
 * Build fields or the file directly on each call.
 */
package com.letv.recorder.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SystemUtils {
	private static String packageName = "";
	private static int versionCode;
	private static String deviceId = "";
	
    public static void setContext(Context context)
    {
    	packageName = context.getPackageName();
    	PackageInfo packageInfo;
		try {
			// If the lookup throws NameNotFoundException, versionCode keeps its previous value,
			// which is 0 if it was never set.
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	// getDeviceId needs the phone-state permission; without it the platform throws a
    	// SecurityException from here.
    	TelephonyManager telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
    	deviceId = telephonyManager.getDeviceId();
    }
    public static String getPhoneType() {
        return Build.MODEL;
    }

    public static String getSystemSDK() {
    	 return Build.VERSION.SDK;
    }

    public static int getAPPVersion() {
		return versionCode;
    }
    
    public static String getPhoneName() {
        return Build.MANUFACTURER;
    }

    public static String getPackageName(){
    	return packageName;
    }
    
    public static String getSDKVersion() {
        return "2.5";
    }
    public static String getPaoneID(){
	// The device id and Build.SERIAL are joined with no separator.
	return deviceId + Build.SERIAL;
    }

    public static String getCpuName() {
        FileReader fr = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fr);
            String line;
            // The whole line is returned, label included, such as "Hardware : X", for the first
            // line that contains "hardware" in any case. The method returns an empty string if no
            // such line exists and null after an IOException.
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().contains("hardware")) {
                    return line;
                }
            }
            return "";
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // If opening the file failed, fr is still null; the resulting exception from close is
            // swallowed by the broad catch below.
            try {
                fr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

	public static String getCPUType(){
		StringBuilder sb = new StringBuilder();
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
			for (String string : Build.SUPPORTED_ABIS) {
				sb.append(string+",");
			}
			// This removes the comma left after the last ABI, giving for example
			// "arm64-v8a,armeabi-v7a".
			sb.deleteCharAt(sb.length() - 1);
		}else {
			// Before Lollipop, the primary and secondary ABI are joined with a comma.
			sb.append(Build.CPU_ABI +","+Build.CPU_ABI2);
		}
		return sb.toString();
		
	}
	
	public static String getCPUTypeOne(){
		return Build.CPU_ABI;
	}
}
