package com.github.kr328.clash.service.data;

import com.github.kr328.clash.service.model.Profile;

import java.util.UUID;

/**
 * Stand-in for the Clash service module's profile record (outside code).
 */
public class ProfileEntity {
    private final UUID uuid;
    private final String name;

    /**
     * This stub keeps only uuid and name and ignores type, source, interval and lastModified,
     * unlike the real record, which keeps them.
     */
    public ProfileEntity(UUID uuid, String name, Profile.Type type, String source, long interval, long lastModified) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
