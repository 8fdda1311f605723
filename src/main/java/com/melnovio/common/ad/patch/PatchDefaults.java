/*
 * Empty final class that declares no defaults or other members.
 */
package com.melnovio.common.ad.patch;

public final class PatchDefaults {
}
