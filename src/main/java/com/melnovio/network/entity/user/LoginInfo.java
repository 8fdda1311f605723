/*
 * Login response with user profile flags, an access token and membership times in epoch seconds.
 */
package com.melnovio.network.entity.user;

import com.melnovio.network.api.base.BaseResponse;

import model.Copyable;

public class LoginInfo extends BaseResponse {

    public String user_id;
    public String nick;
    public boolean ads_free;// 是否免广告
    public String ads_free_before; //免广告过期时间预留
    public String email;
    public boolean email_verified;// 邮箱是否验证
    public boolean password_setup;// 密码是否设置
    public TokenInfo token;
    public boolean is_trial; // 是否是试用用户
    public long expire_at_time;//会员过期时间，秒为单位
    private long created_at_time;//用户注册时间，秒为单位

    /**
     * Returns true only when less than one day has passed and the current 24-hour block, counted
     * back from expiry, is in its first half hour. Example: expiry 3 days after creation and now
     * 20 minutes in gives leftHours 71.67, totalHours 3, diffDays 0, 71.67 % 24 = 23.67, leftTemp
     * 0.33, so true; one hour in, leftTemp is 1 and the result is false.
     */
    public boolean isOverHalfHour() {
      double leftHours =
          (double) (expire_at_time - (System.currentTimeMillis() / 1000)) / 60 / 60;
      // Despite the name this holds the total span in days; the first two divisions are on longs,
      // so any part of an hour is dropped first.
      double totalHours =
          (expire_at_time - created_at_time) / 60
              / 60 / 24.0;
      int diffDays = (int) (Math.round(totalHours) - leftHours / 24);
      if (diffDays >= 1) {
        return false;
      } else {
        double leftTemp = 24 - (leftHours % 24);
        return leftTemp < 0.5;
      }
    }

    @Override public String toString() {
      return "LoginInfo{" +
          "user_id='" + user_id + '\'' +
          ", nick='" + nick + '\'' +
          ", ads_free=" + ads_free +
          ", ads_free_before='" + ads_free_before + '\'' +
          ", email='" + email + '\'' +
          ", email_verified=" + email_verified +
          ", password_setup=" + password_setup +
          ", token=" + token +
          ", is_trial=" + is_trial +
          ", expire_at_time=" + expire_at_time +
          ", created_at_time=" + created_at_time +
          '}';
    }

    public static class TokenInfo implements Copyable {

        public String token_type;
        public String access_token;
        public Long exp;

        @Override public String toString() {
            return "TokenInfo{" +
                "token_type='" + token_type + '\'' +
                ", access_token='" + access_token + '\'' +
                ", exp=" + exp +
                '}';
        }
    }
}
