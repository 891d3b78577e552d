// Stand-in for the Customer.io SDK's push module (see io.customer.sdk.CustomerIO).
package io.customer.messagingpush;

import io.customer.sdk.CustomerIOModule;

/**
 * Empty here, unlike the SDK's push module.
 */
public final class ModuleMessagingPushFCM implements CustomerIOModule {
}
