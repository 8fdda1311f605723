package app.proxy;

/**
 * Event: the Shadowsocks engine failed to start or reported an error state.
 */
public class VpnErrorEvent {
}
