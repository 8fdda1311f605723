package com.github.kr328.clash.service.model;

/**
 * Stand-in for the Clash service module's profile model (outside code): only its kinds.
 */
public class Profile {
    public enum Type {
        File
    }
}
