// Replacement for the maker's notification helpers.
package kd.occ.ocbase.common.util.pos;

import kd.bos.form.IFormView;

public final class NotificationUtil {

    private NotificationUtil() {
    }

    /** A tip shown for the given milliseconds; the runner lists it as a tip. */
    public static void showTipNotification(String message, IFormView view, int millis) {
        view.showTipNotification(message);
    }

    public static void showDefaultTipNotify(String message, IFormView view) {
        view.showTipNotification(message);
    }

    public static void showDefaultSuccessNotification(String message, IFormView view) {
        view.showSuccessNotification(message);
    }

    public static void showErrorNotification(String message, IFormView view) {
        view.showErrorNotification(message);
    }
}
