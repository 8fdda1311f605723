package com.github.kr328.clash.service.model;

/**
 * Stand-in for the Clash service module's per-app mode (outside code).
 */
public enum AccessControlMode {
    AcceptAll, AcceptSelected, DenySelected
}
