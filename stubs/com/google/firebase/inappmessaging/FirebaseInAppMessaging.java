// Stand-in for Firebase In-App Messaging, which no registry here serves: called members only. No campaign
// server is reached, so no message is ever shown; it keeps the listeners and the suppression flag.
package com.google.firebase.inappmessaging;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseInAppMessaging {

    private static final String TAG = "FirebaseInAppMessaging";
    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    private final List<ImpressionListener> impressionListeners = new ArrayList<>();
    private final List<DismissListener> dismissListeners = new ArrayList<>();
    private final List<DisplayErrorListener> displayErrorListeners = new ArrayList<>();
    private boolean messagesSuppressed;

    /**
     * Always returns the one static instance with no Firebase setup; the library's getInstance
     * goes through the default FirebaseApp and throws when none is initialized.
     */
    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    public void addImpressionListener(ImpressionListener listener) {
        impressionListeners.add(listener);
        Log.d(TAG, "impression listeners: " + impressionListeners.size());
    }

    public void addDismissListener(DismissListener listener) {
        dismissListeners.add(listener);
        Log.d(TAG, "dismiss listeners: " + dismissListeners.size());
    }

    public void addDisplayErrorListener(DisplayErrorListener listener) {
        displayErrorListeners.add(listener);
        Log.d(TAG, "display error listeners: " + displayErrorListeners.size());
    }

    public void setMessagesSuppressed(Boolean suppressed) {
        messagesSuppressed = suppressed;
        Log.d(TAG, "messages suppressed: " + messagesSuppressed);
    }

    public static final class InAppMessage {
    }

    public interface ImpressionListener {
        void impressionDetected(InAppMessage inAppMessage);
    }

    public interface DismissListener {
        void messageDismissed(InAppMessage inAppMessage);
    }

    public interface DisplayErrorListener {
        void displayErrorEncountered(InAppMessage inAppMessage, String reason);
    }
}
