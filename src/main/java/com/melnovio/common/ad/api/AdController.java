/*
 * Declares the contract for one ad slot: loading, showing, state queries for loaded, loading and
 * showing, reset, pause and close.
 */
package com.melnovio.common.ad.api;

import android.content.Context;

import androidx.annotation.NonNull;

public interface AdController {

    void display(Context context);
    
    void reset();
    
    boolean isLoaded();
    
    boolean isLoading();
    
    boolean isShowing();
    
    boolean showAd(String context, @NonNull AdInfo ad);
    
    void loadAd(Context context);
    
    void close();

    void pause();


}
