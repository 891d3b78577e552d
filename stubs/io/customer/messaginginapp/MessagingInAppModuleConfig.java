// Stand-in for the Customer.io SDK's in-app module (see io.customer.sdk.CustomerIO).
package io.customer.messaginginapp;

import io.customer.sdk.data.model.Region;

public final class MessagingInAppModuleConfig {

    final String siteId;
    final Region region;

    private MessagingInAppModuleConfig(String siteId, Region region) {
        this.siteId = siteId;
        this.region = region;
    }

    public static final class Builder {
        private final String siteId;
        private final Region region;

        public Builder(String siteId, Region region) {
            this.siteId = siteId;
            this.region = region;
        }

        public MessagingInAppModuleConfig build() {
            return new MessagingInAppModuleConfig(siteId, region);
        }
    }
}
