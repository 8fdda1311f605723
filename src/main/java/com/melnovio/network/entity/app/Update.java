/*
 * Update check response: update_info describes the offered build with its version codes, size,
 * checksum and download URL, and notified is a separate flag.
 */
package com.melnovio.network.entity.app;

import com.melnovio.network.api.base.BaseResponse;

import java.io.Serializable;

import model.Copyable;

public class Update extends BaseResponse {

    public static class UpdateInfo implements Copyable, Serializable {
        public int version;
        public int size;
        public String version_name;
        public int force_version;
        public boolean force_upgrade = false;
        public String checksum;
        public String download_url;
        public String whatsnew;
    }

    public UpdateInfo update_info;
    public boolean notified;

}
