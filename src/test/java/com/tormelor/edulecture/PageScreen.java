package com.tormelor.edulecture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import R.PenStore;
import app.note.NotePreferences;
import app.note.NoteStorage;
import app.util.ScreenUtils;
import feature.AppState;
import feature.PenDeviceBridge;
import feature.TouchTransform;
import view.NoteView;

/** The page screen as the app reaches it: what its start sets up first, and the screen opened as the board opens it. */
public final class PageScreen {
    private PageScreen() {
    }

    /**
     * Fresh storage, the screen's metrics, fresh pens and page numbers, and no pen of any kind
     * connected: all of them are static, and Robolectric keeps them between tests.
     */
    public static Context prepare() throws Exception {
        Context context = NoteStorage.init();
        Activity start = Robolectric.setupActivity(Activity.class);
        ScreenUtils.initWindowMetrics(start);
        ScreenUtils.initDisplayMetrics(start);
        ReflectionHelpers.setStaticField(PenStore.class, "instance", null);
        ReflectionHelpers.setStaticField(NotePreferences.class, "instance", null);
        PenStore.getInstanceFrom(context);
        NotePreferences.init(context);
        TouchTransform.drawing = false;
        TouchTransform.viewController = null;
        PenDeviceBridge.ready = false;
        AppState.penConnected = false;
        return context;
    }

    /** The intent with which the board opens its note at index. */
    public static Intent fromBoard(Context context, int index) {
        return new Intent(context, PageActivity.class).putExtra("CURRENTNOTEINDEX", index)
                .putExtra("PAGEDEFINE", "RunPageActivity").putExtra("SELECTED_PACK_INDEX", -1)
                .putExtra("SELECTED_NOTE_ID", "").putExtra("USER_ID", "user");
    }

    /** Starts the page screen; the display then gives its page view a surface. */
    public static ActivityController<PageActivity> open(Intent intent) {
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class, intent).setup();
        showPage(controller.get());
        return controller;
    }

    /** The display gives the screen's page view its surface, the view's size. */
    public static NoteView showPage(Activity activity) {
        NoteView view = find(activity.getWindow().getDecorView(), NoteView.class);
        if (view != null) {
            SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The first view of a type at or below root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
