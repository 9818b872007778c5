// Stand-in for androidx.appcompat's AppCompatActivity (its AAR is not served here): the app calls
// only Activity members on it, so it is a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * The library's class extends FragmentActivity; this one adds none of its members.
 */
public class AppCompatActivity extends Activity {
}
