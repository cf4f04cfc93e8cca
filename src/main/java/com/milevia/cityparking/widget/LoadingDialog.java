package com.milevia.cityparking.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

/**
 * A spinner shown while a picture is being prepared.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(@NonNull Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
