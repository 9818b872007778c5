/*
 * Shows a log summary in a text view. The summary arrives as the launching intent's "log_summary"
 * string extra. When the extra is missing or empty, the layout's default text is left as it is.
 * Views are found through a lazily built id-to-view cache, so repeated lookups skip findViewById.
 */
package com.lanvilia.alone.util;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;
import com.lanvilia.alone.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class LogViewerActivity extends AppCompatActivity {

    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);
        String logSummary = getIntent().getStringExtra("log_summary");
        boolean empty = false;
        // Null and zero-length extras both count as empty, so setText is skipped and no blank text
        // replaces the layout's content.
        if (logSummary == null || logSummary.length() == 0) {
            empty = true;
        }
        if (!empty) {
            MaterialTextView materialTextView = (MaterialTextView) findCachedViewById(R.id.text_log);
            Intrinsics.checkExpressionValueIsNotNull(materialTextView, "text_log");
            materialTextView.setText(logSummary);
        }
    }

    /**
     * Caches the findViewById result per id. A null result is stored too, but a stored null reads
     * as a miss, so that id is looked up again next time.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }
}
