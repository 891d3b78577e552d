// Stand-in for the Customer.io SDK (see CustomerIO): the settings that CustomerIOConfigBuilder builds.
package io.customer.sdk;

import io.customer.sdk.data.model.Region;

import java.util.ArrayList;
import java.util.List;

public final class CustomerIOConfig {

    final String siteId;
    final Region region;
    final List<CustomerIOModule> modules;

    CustomerIOConfig(String siteId, Region region, List<CustomerIOModule> modules) {
        this.siteId = siteId;
        this.region = region;
        this.modules = modules;
    }

    List<String> moduleNames() {
        List<String> names = new ArrayList<>();
        for (CustomerIOModule module : modules) {
            names.add(module.getClass().getSimpleName());
        }
        return names;
    }
}
