package com.quavaren.wallaby.data;

/**
 * Voice ad settings from the app config ("instreamatic"), handed to InstreamaticUtil. The ids are
 * strings as the config gives them; InstreamaticUtil turns them into numbers and enum values.
 */
public class InstreamaticSettings {
    public String siteId;
    public String playerId;
    public String region;
    public String adType;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InstreamaticSettings that = (InstreamaticSettings) o;

        if (siteId != null ? !siteId.equals(that.siteId) : that.siteId != null) return false;
        if (playerId != null ? !playerId.equals(that.playerId) : that.playerId != null) return false;
        if (region != null ? !region.equals(that.region) : that.region != null) return false;
        return adType != null ? adType.equals(that.adType) : that.adType == null;
    }

    @Override
    public int hashCode() {
        int result = siteId != null ? siteId.hashCode() : 0;
        result = 31 * result + (playerId != null ? playerId.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (adType != null ? adType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "InstreamaticSettings{siteId=" + siteId + ", playerId=" + playerId + ", region=" + region + ", adType=" + adType + "}";
    }
}
