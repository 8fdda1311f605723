/*
 * Base of every API answer: a single error string decides success.
 */
package com.melnovio.network.api.base;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Fields every API answer may carry. An answer without an error is a success.
 */
public class BaseResponse implements Serializable {
    public String error;

    public boolean isSuccess() {
        // Both a null and an empty error count as success.
        return TextUtils.isEmpty(error);
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "BaseResponse{error='" + error + "'}";
    }
}
