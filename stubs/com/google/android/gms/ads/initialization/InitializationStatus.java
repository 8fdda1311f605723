/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads.initialization;

/**
 * Has no members, unlike the SDK's InitializationStatus, which offers getAdapterStatusMap.
 */
public interface InitializationStatus {
}
