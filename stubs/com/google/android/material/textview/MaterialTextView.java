// Stand-in for Material Components' MaterialTextView (its AAR is not served here): a TextView
// that layouts can inflate.
package com.google.android.material.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MaterialTextView extends TextView {
    /**
     * The only constructor here; the library's class also offers others.
     */
    public MaterialTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
