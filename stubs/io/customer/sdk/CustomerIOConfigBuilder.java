// Stand-in for the Customer.io SDK (see CustomerIO).
package io.customer.sdk;

import android.app.Application;

import io.customer.sdk.data.model.Region;

import java.util.ArrayList;
import java.util.List;

public final class CustomerIOConfigBuilder {

    private final String siteId;
    private final List<CustomerIOModule> modules = new ArrayList<>();
    private Region region;

    /**
     * The application is ignored here; the SDK's builder uses it.
     */
    public CustomerIOConfigBuilder(Application application, String siteId) {
        this.siteId = siteId;
    }

    public CustomerIOConfigBuilder region(Region region) {
        this.region = region;
        return this;
    }

    public CustomerIOConfigBuilder addCustomerIOModule(CustomerIOModule module) {
        modules.add(module);
        return this;
    }

    public CustomerIOConfig build() {
        return new CustomerIOConfig(siteId, region, new ArrayList<>(modules));
    }
}
