/*
 * Builds the status, settings and files authority names by appending a fixed suffix to the package
 * name, each computed once at class load and read through one shared instance.
 */
package app.clash.constants;

import org.jetbrains.annotations.NotNull;

import com.github.kr328.clash.common.util.ClashAppInfo;

/**
 * 系统常量  以包名为前缀的名称
 */
public final class ClashPrefixes {
    @NotNull
    public static final ClashPrefixes INSTANCE = new ClashPrefixes();

    /**
     * For package a.b this gives a.b.status; the other two follow the same pattern.
     */
    @NotNull
    private static final String statusAuthority = ClashAppInfo.getPackageName() + ".status";

    @NotNull
    private static final String settingsAuthority = ClashAppInfo.getPackageName() + ".settings";

    @NotNull
    private static final String filesAuthority = ClashAppInfo.getPackageName() + ".files";

    @NotNull
    public final String getStatusAuthority() {
        return statusAuthority;
    }

    @NotNull
    public final String getSettingsAuthority() {
        return settingsAuthority;
    }

    @NotNull
    public final String getFilesAuthority() {
        return filesAuthority;
    }

    private ClashPrefixes() {
    }
}
