/*
 * Stops a null or empty error text from a failed call from raising a blank toast.
 */
package com.melnovio.network.api;

import android.text.TextUtils;

import com.tordevio.core.util.ToastUtils;

/**
 * Shows a network error to the user; an empty message shows nothing.
 */
public class ErrorToast {
    public static void show(String message) {
        if (!TextUtils.isEmpty(message)) {
            ToastUtils.show(message);
        }
    }
}
