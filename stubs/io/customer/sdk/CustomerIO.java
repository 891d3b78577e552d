// Stand-in for the Customer.io SDK, which no registry here serves: called members only. It keeps what it is
// handed, as the SDK holds it before sending, and logs it; nothing is sent.
package io.customer.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class CustomerIO {

    public static final Companion Companion = new Companion();
    private static final String TAG = "CustomerIO";
    private static CustomerIO instance;

    private final CustomerIOConfig config;
    private final Map<String, Object> profileAttributes = new HashMap<>();
    private String deviceToken;

    private CustomerIO(CustomerIOConfig config) {
        this.config = config;
    }

    public static synchronized CustomerIO initialize(CustomerIOConfig config) {
        instance = new CustomerIO(config);
        Log.d(TAG, "initialized: site " + config.siteId + ", region " + config.region
                + ", modules " + config.moduleNames());
        return instance;
    }

    public synchronized void registerDeviceToken(String token) {
        deviceToken = token;
        Log.d(TAG, "device token for site " + config.siteId + ": " + deviceToken);
    }

    public synchronized void setProfileAttributes(Map<String, ?> attributes) {
        profileAttributes.putAll(attributes);
        Log.d(TAG, "profile attributes: " + profileAttributes);
    }

    public static final class Companion {
        private Companion() {
        }

        public CustomerIO instance() {
            synchronized (CustomerIO.class) {
                if (instance == null) {
                    throw new IllegalStateException("CustomerIO is not initialized: call CustomerIO.initialize first");
                }
                return instance;
            }
        }
    }
}
