/*
 * Response holding a single mailing flag on top of the BaseResponse fields.
 */
package com.melnovio.network.entity.user;

import com.melnovio.network.api.base.BaseResponse;

public class VerifyEmailInfo extends BaseResponse {


    public boolean mailing;


}
