/*
 * Holds the notice texts sent with the app configuration, each with a plain and an _en variant, as
 * a Copyable, Serializable value.
 */
package com.melnovio.network.api.entity;

import java.io.Serializable;

import model.Copyable;

public class MessageInfo implements Copyable, Serializable {
    public String connected_msg;
    public String connected_msg_en;
    public String disconnect_msg;
    public String disconnect_msg_en;
    public String promote_sponser_msg;
    public String server_unavaliable_msg;
}
