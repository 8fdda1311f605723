/*
 * A mutable holder for one app's package name, label and icon; the no-argument constructor leaves
 * all three null until the setters run.
 */
package appinfo;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the per-app proxy list shows it.
 */
public class AppInfo2 {
    private String packageName;
    private String appName;
    private Drawable icon;

    public AppInfo2() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
