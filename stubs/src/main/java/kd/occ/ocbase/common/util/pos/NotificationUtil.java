// Replacement for the maker's notification helpers.
package kd.occ.ocbase.common.util.pos;

import kd.bos.form.IFormView;

public final class NotificationUtil {

    private NotificationUtil() {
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
