/*
 * Response shape of the region catalogue: a list of countries, each with an icon URL and its
 * regions.
 */
package com.melnovio.network.entity.line;

import com.melnovio.network.api.base.BaseResponse;

import java.io.Serializable;
import java.util.List;

/**
 * The region catalogue: countries, each with its regions and their lines.
 */
public class CountryRegionLines extends BaseResponse implements Serializable {
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }

    /**
     * Groups the RegionList.Region entries of one country; the icon is given as a URL string.
     */
    public static class Country implements Serializable {
        private String iconURL;
        private List<RegionList.Region> regions;

        public List<RegionList.Region> getRegions() {
            return regions;
        }

        public String getIconURL() {
            return iconURL;
        }
    }
}
