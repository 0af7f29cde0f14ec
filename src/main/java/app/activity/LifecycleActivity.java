/*
 * Abstract Android Activity base that also implements the androidx LifecycleOwner interface.
 */
package app.activity;

import android.app.Activity;

public abstract class LifecycleActivity extends Activity implements androidx.lifecycle.LifecycleOwner {
}
