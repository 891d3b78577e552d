// Stand-in for the Customer.io SDK's in-app module (see io.customer.sdk.CustomerIO).
package io.customer.messaginginapp;

import io.customer.sdk.CustomerIOModule;

public final class ModuleMessagingInApp implements CustomerIOModule {

    final MessagingInAppModuleConfig config;

    public ModuleMessagingInApp(MessagingInAppModuleConfig config) {
        this.config = config;
    }
}
