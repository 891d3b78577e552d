// Stand-in for the Customer.io SDK (see io.customer.sdk.CustomerIO): the data centre that it sends to.
package io.customer.sdk.data.model;

public abstract class Region {

    public final String code;

    private Region(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Only EU exists here; the SDK also has US.
     */
    public static final class EU extends Region {
        public static final EU INSTANCE = new EU();

        private EU() {
            super("eu");
        }
    }
}
