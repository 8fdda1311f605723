/*
 * Builds lists of AppInfo2 entries, each holding a package name and a display name, under one of
 * two filters. The first covers all packages with a substring-based exclusion, and the second
 * covers user apps plus three browser packages minus an exact-name exclusion set. Both list
 * methods query the PackageManager once and skip this app. They keep a package only when its label
 * loads without an exception and its icon is non-null. They store no icon; loadAppIcon fetches one
 * later for a single entry. The two wrapper methods call the list methods with an empty string or
 * null.
 */
package com.melnovio.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import appinfo.AppInfo2;

public class AppPackageUtils {

   /**
    * Matches exact names only, and getUserAppsExcluding keeps these three even when they are
    * flagged as system apps.
    */
   private static boolean isBrowserPackage(String packageName) {
      return "com.android.browser".equals(packageName)
         || "com.huawei.browser".equals(packageName)
         || "com.android.chrome".equals(packageName);
   }

   /**
    * Returns false and leaves the icon untouched when the package is not installed; other
    * exceptions reach the caller.
    */
   public static boolean loadAppIcon(PackageManager packageManager, AppInfo2 appInfo) {
      try {
         PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.getPackageName(), 0);
         Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
         appInfo.setIcon(icon);
         return true;
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Lists every installed package except this app and any package whose name occurs inside the
    * excludedPackages string. An empty excludedPackages turns that filter off.
    */
   @SuppressLint("QueryPermissionsNeeded")
   public static List<AppInfo2> getInstalledAppsExcluding(Context context, String excludedPackages) {
      List<AppInfo2> apps = new ArrayList<>();
      try {
         String currentPackageName = context.getPackageName();
         // A null name becomes the empty string, so the equals check below cannot throw.
         if (currentPackageName == null) {
            currentPackageName = "";
         }
         PackageManager packageManager = context.getPackageManager();
         List<PackageInfo> packages = packageManager.getInstalledPackages(0);
         for (PackageInfo packageInfo : packages) {
            try {
               if (currentPackageName.equals(packageInfo.packageName)) {
                  continue;
               }

               if (!TextUtils.isEmpty(excludedPackages)) {
                  // This is a substring test: with excludedPackages "com.example.app;com.foo",
                  // both com.foo and com.example are skipped, because each one appears inside the
                  // string.
                  if (excludedPackages.contains(packageInfo.packageName)) {
                     LogUtils.i("skip : " + packageInfo.packageName);
                     continue;
                  }
               }

               AppInfo2 appInfo = new AppInfo2();
               appInfo.setPackageName(packageInfo.packageName);
               // The raw name is a fallback that the loaded label replaces whenever one is
               // returned.
               appInfo.setAppName(packageInfo.applicationInfo.name);

               try {
                  CharSequence charSequence = packageInfo.applicationInfo.loadLabel(packageManager);
                  if (charSequence != null) {
                     appInfo.setAppName(charSequence.toString());
                  }
               } catch (Exception e) {
                  LogUtils.w("getAppName not Exception => " + e);
                  // A package whose label cannot load is left out of the list.
                  continue;
               }

               Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
               // The icon is loaded only as an admission test and is then discarded.
               if (drawable != null) {
                  apps.add(appInfo);
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      } catch (Throwable e) {
         LogUtils.e("===============获取应用包信息失败");
      }
      return apps;
   }

   /**
    * User apps only. System apps are dropped except the browsers in isBrowserPackage, and excludedPackages
    * holds exact package names to exclude. A null excludedPackages excludes nothing beyond this app.
    */
   @SuppressLint("QueryPermissionsNeeded")
   public static List<AppInfo2> getUserAppsExcluding(Context context, List<String> excludedPackages) {
      List<AppInfo2> apps = new ArrayList<>();
      try {
         String currentPackageName = context.getPackageName();
         if (currentPackageName == null) {
            currentPackageName = "";
         }
         PackageManager packageManager = context.getPackageManager();
         // Times the package query for the log line below.
         long start = System.currentTimeMillis();
         List<PackageInfo> packages = packageManager.getInstalledPackages(0);
         long times = System.currentTimeMillis() - start;
         LogUtils.i("getInstalledPackages size = "+packages.size()+", times = > "+times);
         if (packages.isEmpty()) {
            LogUtils.e("===============No installed package found");
            return apps;
         }
         // A set gives constant-time lookups, and duplicate names in excludedPackages have no effect.
         Set<String> excludedNativePackages = new HashSet<>();
         // This app's own package is always in the set, so it is never listed.
         excludedNativePackages.add(currentPackageName);
         if (excludedPackages != null) {
            excludedNativePackages.addAll(excludedPackages);
         }
         for (PackageInfo packageInfo : packages) {
            try {
               // For example, com.android.chrome with FLAG_SYSTEM set passes this test while other
               // system apps are skipped. The exclusion set is checked next, so an excluded
               // browser is still dropped.
               if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !AppPackageUtils.isBrowserPackage(packageInfo.packageName)) {
                  LogUtils.i("skip system app : " + packageInfo.packageName);
                  continue;
               }

               if (excludedNativePackages.contains(packageInfo.packageName)) {
                  LogUtils.i("skip : " + packageInfo.packageName);
                  continue;
               }

               AppInfo2 appInfo = new AppInfo2();
               appInfo.setPackageName(packageInfo.packageName);
               appInfo.setAppName(packageInfo.applicationInfo.name);

               try {
                  CharSequence charSequence = packageInfo.applicationInfo.loadLabel(packageManager);
                  if (charSequence != null) {
                     appInfo.setAppName(charSequence.toString());
                  }
               } catch (Exception e) {
                  LogUtils.w("getAppName not Exception => " + e);
                  continue;
               }

               Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
               if (drawable != null) {
                  apps.add(appInfo);
               }
            } catch (Throwable e) {
               e.printStackTrace();
            }
         }
      } catch (Throwable e) {
         LogUtils.e("===============获取应用包信息失败");
      }
      return apps;
   }

   /**
    * An empty excludedPackages leaves only this app excluded.
    */
   public static List<AppInfo2> getInstalledApps(Context context) {
      return getInstalledAppsExcluding(context, "");
   }

   /**
    * Returns user apps plus the system browsers named in isBrowserPackage, leaving out only this
    * app.
    */
   public static List<AppInfo2> getUserApps(Context context) {
      return getUserAppsExcluding(context, null);
   }
}
