/*
 * A FrameLayout that, after the superclass handles a configuration change, passes the new
 * Configuration to one optional listener; with no listener set, nothing is forwarded.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

public class ConfigChangeLayout extends FrameLayout {
    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    private OnConfigurationChangedListener listener;

    public ConfigChangeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (listener != null) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        this.listener = listener;
    }
}
