/*
 * Shows a list of toggle and menu actions whose labels reflect current global flags, and hands
 * each choice to a listener before closing. The constructor reads TouchTransform.drawing,
 * PenDeviceBridge.ready and AppState.penConnected to pick enable or disable wording for the first
 * three rows. In the full form it also reads a stored touch-helper flag and adds tutorial and
 * about rows. Clicks are routed by row position, so the row order built here must match the checks
 * in the click handler. setListener has to be called before any row other than the touch-helper
 * row is tapped, since the handler uses the field directly.
 */
package app.bluetooth;

import app.importer.HomeMenuListener;

import app.res.ResourceIdsSecondary;
import app.res.ResourceIdsSingle;
import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class OptionsDialog extends Dialog {

    private HomeMenuListener listener;

    private Context context;
    private String[] items;

    /**
     * Defaults to true; in the reduced form it is never loaded from preferences, and that form has
     * no touch-helper row to use it.
     */
    private boolean touchHelper = true;
    
    public OptionsDialog(Context context, boolean reduced) {
        super(context, android.R.style.Theme_Holo_Light_Dialog);

        this.context = context;
        // Reduced gives 3 rows (drawing, pen-ready, connect); the full form gives 6, adding touch
        // helper, tutorial and about at indexes 3 to 5.
        int length = reduced ? 3 : 6;
        items = new String[length];
        if (!TouchTransform.drawing)
            items[0] = context.getString(ResourceIdsSecondary.enableDrawingLabel);
        else
            items[0] = context.getString(ResourceIdsSecondary.disableDrawingLabel);
        if (!PenDeviceBridge.ready)
            items[1] = context.getString(ResourceIdsSecondary.enablePenReadyLabel);
        else
            items[1] = context.getString(ResourceIdsSecondary.disablePenReadyLabel);
        if (!AppState.penConnected)
            items[2] = context.getString(ResourceIdsSecondary.connectPenLabel);
        else
            items[2] = context.getString(ResourceIdsSecondary.disconnectPenLabel);
        if (!reduced) {
            SharedPreferences prefs = context.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE);
            // A missing key reads as true, matching the field default, so a fresh install offers
            // the disable label.
            touchHelper = prefs.getBoolean("TOUCH_HELPER", true);
            if (touchHelper)
                items[3] = context.getString(ResourceIdsSecondary.disableTouchHelperLabel);
            else
                items[3] = context.getString(ResourceIdsSecondary.enableTouchHelperLabel);
            items[4] = context.getString(ResourceIdsSecondary.tutorialLabel);
            items[5] = context.getString(ResourceIdsSecondary.aboutLabel);
        }

        ListView listView = new ListView(context);

        listView.setPadding(20,
                0,
                20,
                0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(0, 0, 0, 0);
        listView.setCacheColorHint(0);
        listView.setLayoutParams(params);
        setCancelable(true);
        addContentView(listView, params);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The first three rows pass the negation of each flag as read at click time, e.g.
                // drawing false means the row said enable and the listener receives true.
                if (position == 0)
                    listener.onBluetoothToggled(!TouchTransform.drawing);
                else if (position == 1)
                    listener.onPenTypeTwo(!PenDeviceBridge.ready);
                else if (position == 2)
                    listener.onPenTypeThree(!AppState.penConnected);
                else if (position == 3) {
                    // The touch-helper row calls no listener; it stores the inverse of the value
                    // read when the dialog was built, and commit writes it synchronously.
                    SharedPreferences prefs = context.getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("TOUCH_HELPER", !touchHelper);
                    editor.commit();
                } else if (position == 4)
                    listener.onLoginRequested();
                else if (position == 5)
                    listener.onVelsaZoRequested();
                // Every row, including the touch-helper row, closes the dialog after its action,
                // so stale labels are never shown again.
                dismiss();
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, ResourceIdsSingle.listItem, items);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    public void setListener(HomeMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // The title is set on each show, after super.show().
        setTitle(context.getString(ResourceIdsSecondary.optionsTitle));
    }
}
