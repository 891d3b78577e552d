// Stand-in for the Customer.io SDK (see CustomerIO): what addCustomerIOModule takes.
package io.customer.sdk;

/**
 * Has no members here, unlike the SDK's interface.
 */
public interface CustomerIOModule {
}
