package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Shows short success and error messages as toasts, from an activity or from any context.
 */
public class ToastHelper {
    private final Context context;

    public ToastHelper(Context context) {
        this.context = context;
    }

    /**
     * Errors stay on screen longer than successes.
     */
    public void showError(String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    public void showSuccess(String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showError(Activity activity, String message) {
        new ToastHelper(activity).showError(message);
    }

    public static void showSuccess(Activity activity, String message) {
        new ToastHelper(activity).showSuccess(message);
    }

    public static void showErrorToast(Activity activity, String message) {
        showError(activity, message);
    }

    public static void showSuccessToast(Activity activity, String message) {
        showSuccess(activity, message);
    }

    /**
     * Nothing is shown for a finishing activity, whose window is going away.
     */
    private static void show(Context context, String message, int duration) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        Toast.makeText(context, message, duration).show();
    }
}
