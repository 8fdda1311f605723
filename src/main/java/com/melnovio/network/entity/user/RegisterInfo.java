/*
 * Carries a username and password pair as a BaseResponse subtype.
 */
package com.melnovio.network.entity.user;

import com.melnovio.network.api.base.BaseResponse;

public class RegisterInfo extends BaseResponse {


    public String username;
    public String password; //密码
}
