/*
 * Supplies the local GeoIP file name, computed once at class load as the package name plus a fixed
 * suffix, through one shared instance.
 */
package app.clash.constants;

import org.jetbrains.annotations.NotNull;

import com.github.kr328.clash.common.util.ClashAppInfo;

/**
 * 系统常量  GeoIp本地文件名称（以包名为前缀）
 */
public final class GeoIpFileName {
    @NotNull
    public static final GeoIpFileName INSTANCE = new GeoIpFileName();

    @NotNull
    private static final String geoIpFileName = ClashAppInfo.getPackageName() + ".GEOIP_FILE_NAME";

    @NotNull
    public final String getGeoIpFileName() {
        return geoIpFileName;
    }

    private GeoIpFileName() {
    }
}
