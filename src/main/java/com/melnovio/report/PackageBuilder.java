/*
 * Builds client_package reports with the system fields and package name.
 */
package com.melnovio.report;

import com.tordevio.core.FobApp;

/**
 * The app package and device it runs on (store client_package), sent once connected.
 */
public class PackageBuilder extends ReportBuilder<PackageBuilder> {
    public PackageBuilder() {
        super(TikReport.PACKAGE_STORE);
    }

    public PackageBuilder startUploadPackage() {
        // start clears the data, so the system fields must be added after it or they would be
        // lost.
        start();
        initSystem();
        return put("packageName", FobApp.getAppContext().getPackageName());
    }
}
