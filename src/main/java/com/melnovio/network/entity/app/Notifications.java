/*
 * Response holding a list of notifications, each with an id, title, content, type string and
 * created_time; USER_NOTIFY and LOG_NOTIFY hold two type strings.
 */
package com.melnovio.network.entity.app;

import com.melnovio.network.api.base.BaseResponse;

import java.util.List;

public class Notifications extends BaseResponse {

    public static final String USER_NOTIFY = "user_message";
    public static final String LOG_NOTIFY = "upload_log";

    public List<NotificationInfo> notifications;

    public static class NotificationInfo extends BaseResponse {

        public int id;
        public String title;
        public String content;
        public String type;
        public long created_time;
    }
}
