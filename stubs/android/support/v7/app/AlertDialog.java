/*
 * Stands in for the Android support library's v7 AlertDialog (not served by any registry here).
 * A framework AlertDialog; the Builder takes only the calls the app makes and hands them on.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Unlike the support library's AlertDialog, which extends AppCompatDialog, this one is the
 * framework AlertDialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private int positiveLabel;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeLabel;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveLabel = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeLabel = textId;
            negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveLabel != 0) {
                // Button labels are read from their resource ids only here in create, not when
                // setPositiveButton or setNegativeButton is called.
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveLabel), positiveListener);
            }
            if (negativeLabel != 0) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeLabel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
