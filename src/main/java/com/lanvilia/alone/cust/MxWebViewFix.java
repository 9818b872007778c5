/*
 * Base WebView whose constructors pass the given context through ContextFixer before handing it to
 * WebView. On any API level other than 21 or 22 the context is passed on unchanged. The fixer has
 * a private constructor, so the one static instance here is the only one that exists.
 */
package com.lanvilia.alone.cust;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MxWebViewFix extends WebView {
    public static final ContextFixer contextFixer = new MxWebViewFix.ContextFixer();

    public MxWebViewFix(Context context, AttributeSet attrs) {
        // A null context is passed to WebView as null, without going through the fixer.
        super(context != null ? contextFixer.fixContext(context) : null, attrs);
    }
    public MxWebViewFix(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context != null ? contextFixer.fixContext(context) : null, attrs, defStyleAttrs);
    }

    // On API 21 and 22 the WebView is given a fresh configuration context instead of the original one
    public static final class ContextFixer {
        private ContextFixer() {
        }

        public final Context fixContext(Context context) {
            int buildLevel = Build.VERSION.SDK_INT;
            if (buildLevel == Build.VERSION_CODES.LOLLIPOP_MR1 || buildLevel == Build.VERSION_CODES.LOLLIPOP) {
                // The new Configuration is empty, so the created context carries none of the
                // original context's configuration overrides.
                return context.createConfigurationContext(new Configuration());
            } else {
                return context;
            }
        }

    }
}
