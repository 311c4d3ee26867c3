/*
 * Stand-in for the Instreamatic Adman SDK's ad request (site, player, region, ad type) and its
 * Builder.
 */
package com.instreamatic.adman;

public class AdmanRequest {
    public final int siteId;
    public final int playerId;
    public final Region region;
    public final Type type;

    private AdmanRequest(Builder builder) {
        siteId = builder._siteId;
        playerId = builder._playerId;
        region = builder._region;
        type = builder._type;
    }

    @Override
    public String toString() {
        return "AdmanRequest{site=" + siteId + ", player=" + playerId + ", region=" + region + ", type=" + type + "}";
    }

    public static class Builder {
        private int _siteId;
        private int _playerId;
        private Region _region;
        private Type _type;

        public Builder setSiteId(int siteId) {
            _siteId = siteId;
            return this;
        }

        public Builder setPlayerId(int playerId) {
            _playerId = playerId;
            return this;
        }

        public Builder setRegion(Region region) {
            _region = region;
            return this;
        }

        public Builder setType(Type type) {
            _type = type;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(this);
        }
    }
}
