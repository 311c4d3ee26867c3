/*
 * Holds splash-ad configuration: a type code, an hour limit, a Wi-Fi-only flag and a nested
 * InternalSettings block with the ad's links, link text, timeout and ad unit. The wifionly key
 * shows the outer object is filled from JSON by Gson. Both classes also implement Parcelable, so
 * the whole tree can be written to a Parcel and rebuilt. The outer getters read through to the
 * nested block and return null, or 0 for the timeout, when it is absent. equals and hashCode cover
 * every field on both levels, so a copy rebuilt from a Parcel compares equal to the source.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SplashAdSettings implements Parcelable {

    /**
     * Nested block with the creative's links and parameters; its getters are package-private, so
     * code outside this package reaches the values only through the outer class's null-checking
     * getters.
     */
    public static class InternalSettings implements Parcelable {
        private String videoLink;
        private String webLink;
        private String imageLink;
        private String webLinkText;
        private int timeout;
        private String adUnit;

        private String link;

        String getVideoLink() {
            return videoLink;
        }

        String getWebLink() {
            return webLink;
        }

        String getImageLink() {
            return imageLink;
        }

        String getWebLinkText() {
            return webLinkText;
        }

        int getTimeout() {
            return timeout;
        }

        String getAdUnit() {
            return adUnit;
        }

        String getLink() {
            return link;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the seven fields in a fixed order, with the int timeout fifth; createFromParcel
         * reads them back in exactly this order, so adding, removing or reordering a field must
         * change both methods together or every later value shifts.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(videoLink);
            dest.writeString(webLink);
            dest.writeString(imageLink);
            dest.writeString(webLinkText);
            dest.writeInt(timeout);
            dest.writeString(adUnit);
            dest.writeString(link);
        }

        public static final Creator<InternalSettings> CREATOR = new Creator<InternalSettings>() {
            @Override
            public InternalSettings createFromParcel(Parcel in) {
                InternalSettings dest = new InternalSettings();
                dest.videoLink = in.readString();
                dest.webLink = in.readString();
                dest.imageLink = in.readString();
                dest.webLinkText = in.readString();
                dest.timeout = in.readInt();
                dest.adUnit = in.readString();
                dest.link = in.readString();
                return dest;
            }

            @Override
            public InternalSettings[] newArray(int size) {
                return new InternalSettings[size];
            }
        };

        /**
         * Null-safe comparison per field: two null links match, while a null and a non-null link
         * do not.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InternalSettings that = (InternalSettings) o;

            if (timeout != that.timeout) return false;
            if (videoLink != null ? !videoLink.equals(that.videoLink) : that.videoLink != null)
                return false;
            if (webLink != null ? !webLink.equals(that.webLink) : that.webLink != null)
                return false;
            if (imageLink != null ? !imageLink.equals(that.imageLink) : that.imageLink != null)
                return false;
            if (webLinkText != null ? !webLinkText.equals(that.webLinkText) : that.webLinkText != null)
                return false;
            if (adUnit != null ? !adUnit.equals(that.adUnit) : that.adUnit != null) return false;
            return link != null ? link.equals(that.link) : that.link == null;
        }

        @Override
        public int hashCode() {
            // Combines the fields in the same order as equals with the multiply-by-31 scheme, a
            // null field contributing 0; the int arithmetic wraps on overflow.
            int result = videoLink != null ? videoLink.hashCode() : 0;
            result = 31 * result + (webLink != null ? webLink.hashCode() : 0);
            result = 31 * result + (imageLink != null ? imageLink.hashCode() : 0);
            result = 31 * result + (webLinkText != null ? webLinkText.hashCode() : 0);
            result = 31 * result + timeout;
            result = 31 * result + (adUnit != null ? adUnit.hashCode() : 0);
            result = 31 * result + (link != null ? link.hashCode() : 0);
            return result;
        }
    }

    private int type;
    private int limitHours;
    @SerializedName("wifionly")
    private boolean wifiOnly;
    /**
     * May be null; each delegating getter below checks for that.
     */
    private InternalSettings settings;

    public int getLimitHours() {
        return limitHours;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    /**
     * Type codes: 1 matches isInterstitial, 2 isDfp, 3 isQuavaren. Any other value makes all three
     * checks false.
     */
    public boolean isInterstitial() {
        return 1 == type;
    }

    public boolean isDfp() {
        return 2 == type;
    }

    public boolean isQuavaren() {
        return 3 == type;
    }

    public String getAdUnit() {
        return settings != null ? settings.getAdUnit() : null;
    }

    public String getLink() {
        return settings != null ? settings.getLink() : null;
    }

    public String getVideoLink() {
        return settings != null ? settings.getVideoLink() : null;
    }

    public String getImageLink() {
        return settings != null ? settings.getImageLink() : null;
    }

    public String getWebLink() {
        return settings != null ? settings.getWebLink() : null;
    }

    public String getWebLinkText() {
        return settings != null ? settings.getWebLinkText() : null;
    }

    /**
     * Returns 0 when there is no settings block, the same as an explicit timeout of 0.
     */
    public int getTimeout() {
        return settings != null ? settings.getTimeout() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(limitHours);
        // The flag travels as the int 1 or 0; createFromParcel treats only 1 as true.
        dest.writeInt(wifiOnly ? 1 : 0);
        // writeParcelable stores the nested object's class name with its data and writes null for
        // a missing block, so readParcelable below restores null too; it needs a class loader that
        // can find InternalSettings, which the outer class's loader provides.
        dest.writeParcelable(settings, 0);
    }

    public static final Creator<SplashAdSettings> CREATOR = new Creator<SplashAdSettings>() {
        @Override
        public SplashAdSettings createFromParcel(Parcel in) {
            // Reads type, limitHours, the flag and the nested block in the same order
            // writeToParcel wrote them.
            SplashAdSettings dest = new SplashAdSettings();
            dest.type = in.readInt();
            dest.limitHours = in.readInt();
            dest.wifiOnly = in.readInt() == 1;
            dest.settings = in.readParcelable(SplashAdSettings.class.getClassLoader());
            return dest;
        }

        @Override
        public SplashAdSettings[] newArray(int size) {
            return new SplashAdSettings[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SplashAdSettings that = (SplashAdSettings) o;

        if (type != that.type) return false;
        if (limitHours != that.limitHours) return false;
        if (wifiOnly != that.wifiOnly) return false;
        // The nested block is compared with its own equals, so two outer objects are equal only
        // when all seven inner fields also match.
        return settings != null ? settings.equals(that.settings) : that.settings == null;
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + limitHours;
        result = 31 * result + (wifiOnly ? 1 : 0);
        result = 31 * result + (settings != null ? settings.hashCode() : 0);
        return result;
    }
}
