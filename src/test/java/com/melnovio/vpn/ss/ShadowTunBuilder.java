/*
 * Replaces VpnService.Builder under Robolectric for the tests that list it as a shadow. Address
 * calls are accepted and ignored, and routes and left-out packages go into static lists the tests
 * read. establish returns a descriptor opened on a temporary file. The lists are copy-on-write so
 * a test can read them while another thread adds to them. Nothing here resets them, so a test that
 * checks them must clear them itself.
 */
package com.melnovio.vpn.ss;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the TUN device: under Robolectric there is no system VPN to set up an interface
 * with, so the builder records the routes and left-out apps it is given (an app that isn't installed
 * throws, as the Builder's contract says) and establish() hands out a descriptor of a plain file.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    static final List<String> routes = new CopyOnWriteArrayList<>();
    static final List<String> disallowed = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Returning the real builder keeps chained builder calls working.
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // The lookup throws NameNotFoundException for a package that is not installed before
        // anything is recorded, so only installed packages reach the list.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        // The file is removed when the JVM exits; the descriptor opened on it stays usable until
        // then.
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
