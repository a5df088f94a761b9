package prompt;

import android.app.AlertDialog;
import android.content.Context;

import i18n.Localization;
import rs.lib.mp.event.Signal;

/**
 * The prompt over the main screen while an alarm rings. The user picks snooze (result 1) or
 * dismiss (result 2); onFinish is dispatched then. close() takes the prompt down with no result.
 */
public class AlarmPrompt {
    public static final int RESULT_NONE = 0;
    public static final int RESULT_SNOOZE = 1;
    public static final int RESULT_DISMISS = 2;

    public final Signal<Object> onFinish = new Signal<>();
    public int result = RESULT_NONE;

    private final Context context;
    private AlertDialog dialog;

    public AlarmPrompt(Context context) {
        this.context = context;
    }

    public boolean isOpen() {
        return dialog != null;
    }

    public void open() {
        if (dialog != null) {
            return;
        }
        result = RESULT_NONE;
        dialog = new AlertDialog.Builder(context)
                .setTitle(Localization.get("Alarm Clock"))
                .setCancelable(false)
                .setPositiveButton(Localization.get("Snooze"), (d, w) -> finish(RESULT_SNOOZE))
                .setNegativeButton(Localization.get("Dismiss"), (d, w) -> finish(RESULT_DISMISS))
                .create();
        dialog.show();
    }

    /** Records the user's choice, closes the prompt and reports it. */
    public void finish(int result) {
        this.result = result;
        close();
        onFinish.dispatch(this);
    }

    public void close() {
        AlertDialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }
}
