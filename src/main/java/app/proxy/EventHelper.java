/*
 * Its static handle method accepts a controller and a notifier provider and does nothing with
 * them.
 */
package app.proxy;

import com.melnovio.vpn.NotifierProvider;

public final class EventHelper {
    // No-op.
    public static void handle(VpnController controller, NotifierProvider notifierProvider) {
    }
}
