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
     * Built once during class initialization, so every getter returns the same string; a package
     * name p gives p + ".status".
     */
    @NotNull
    private static final String statusAction = ClashAppInfo.getPackageName() + ".status";

    @NotNull
    private static final String settingsAction = ClashAppInfo.getPackageName() + ".settings";

    @NotNull
    private static final String filesAction = ClashAppInfo.getPackageName() + ".files";

    @NotNull
    public final String getStatusAction() {
        return statusAction;
    }

    @NotNull
    public final String getSettingsAction() {
        return settingsAction;
    }

    @NotNull
    public final String getFilesAction() {
        return filesAction;
    }

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private ClashPrefixes() {
    }
}
