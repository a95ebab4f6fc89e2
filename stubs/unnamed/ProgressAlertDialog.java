// A small working replacement for the outside ProgressAlertDialog, which can't be had here: a real
// dialog with a title, a message and a progress bar, shown until it is dismissed.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class ProgressAlertDialog extends AlertDialog {
    public ProgressAlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title, message;
        private boolean indeterminate;
        private int max;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.indeterminate = indeterminate;
            this.max = max;
            return this;
        }

        public ProgressAlertDialog build() {
            ProgressAlertDialog dialog = new ProgressAlertDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(message);
            ProgressBar bar = new ProgressBar(context, null, indeterminate
                    ? android.R.attr.progressBarStyle : android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(indeterminate);
            bar.setMax(max);
            dialog.setView(bar);
            return dialog;
        }
    }
}
