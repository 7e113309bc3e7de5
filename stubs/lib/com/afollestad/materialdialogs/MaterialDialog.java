/*
 * Stand-in for the material-dialogs library's MaterialDialog: no served version of that library
 * has the callback API that the app calls (SimpleCallback, Callback), so this small replacement
 * gives just those members, on the framework's AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds an AlertDialog whose title and buttons come from the Builder, leaving out any button
 * whose resource id is 0; positive clicks reach onPositive, and negative clicks reach onNegative
 * only when the callback implements Callback.
 */
public class MaterialDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private final SimpleCallback callback;

    private MaterialDialog(Builder builder) {
        super(builder.context);
        callback = builder.callback;
        setTitle(builder.title);
        if (builder.positiveText != 0) {
            setButton(BUTTON_POSITIVE, builder.context.getString(builder.positiveText), this);
        }
        if (builder.negativeText != 0) {
            setButton(BUTTON_NEGATIVE, builder.context.getString(builder.negativeText), this);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && callback != null) {
            callback.onPositive(this);
        } else if (which == BUTTON_NEGATIVE && callback instanceof Callback) {
            ((Callback) callback).onNegative(this);
        }
    }

    public interface SimpleCallback {
        void onPositive(MaterialDialog dialog);
    }

    public interface Callback extends SimpleCallback {
        void onNegative(MaterialDialog dialog);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private int positiveText;
        private int negativeText;
        private SimpleCallback callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder positiveText(int positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder negativeText(int negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder callback(SimpleCallback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
