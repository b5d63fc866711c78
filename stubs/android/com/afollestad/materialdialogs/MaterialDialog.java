/*
 * Builds a progress dialog with no title and no buttons: a white rounded row with a spinner or a
 * horizontal bar and a text. Builder(context).progress(indeterminate, max).content(resId).show()
 * makes it. Only a resource id can be given as content.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the material-dialogs library's MaterialDialog (its served versions need the
 * pre-AndroidX support library): a small progress dialog with a spinner or a bar and a text,
 * built by Builder(context).progress(indeterminate, max).content(text).show().
 */
public class MaterialDialog extends Dialog {
    public final ProgressBar progressBar;
    public final TextView contentView;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        Context context = builder.context;
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(pad / 3f);
        root.setBackground(background);
        if (builder.indeterminate) {
            progressBar = new ProgressBar(context);
        } else {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(builder.max);
        }
        progressBar.setIndeterminate(builder.indeterminate);
        root.addView(progressBar);
        contentView = new TextView(context);
        contentView.setText(builder.content);
        contentView.setTextColor(Color.DKGRAY);
        contentView.setTextSize(16);
        contentView.setPadding(pad, 0, 0, 0);
        root.addView(contentView);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(root);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static class Builder {
        protected final Context context;
        protected boolean indeterminate;
        protected int max;
        protected CharSequence content;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder progress(boolean indeterminate, int max) {
            this.indeterminate = indeterminate;
            this.max = max;
            return this;
        }

        public Builder content(int contentRes) {
            this.content = context.getText(contentRes);
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
