/*
 * Supplies ProgressBarDialog's lazy view. invoke inflates view_progress_dialog from the stored
 * context with no parent, and the lazy wrapper keeps that first view.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.hhcoco.wangliang.mylibrary.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LoadViewInflater extends Lambda<View> implements Function0<View> {
    final Context context;

    LoadViewInflater(Context context) {
        super(0);
        this.context = context;
    }

    @Override
    public final View invoke() {
        return LayoutInflater.from(context).inflate(R.layout.view_progress_dialog, null);
    }
}
