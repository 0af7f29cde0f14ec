/*
 * Runs a foreground service that mirrors the device screen into a Surface supplied by the caller,
 * using a MediaProjection built from a screen-capture permission result. onCreate posts the
 * ongoing notification first. onStartCommand then sends a "START_REC" intent to startCapture and a
 * "STOP_REC" intent to stopSelf. The service's virtualDisplay and mediaProjection fields are torn
 * down by releaseCapture. That method is reached from a new capture, from the system ending the
 * projection, and from onDestroy.
 */
package com.tormelor.edulecture.mp4rec;

import app.res.ResourceIdsPrimary;
import app.res.ResourceIdsSecondary;
import app.util.ScreenUtils;

import compat.ChannelFactory;
import compat.NotificationBuilderFactory;
import compat.OreoCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.view.Surface;

import com.tormelor.edulecture.PageActivity;

public class Mp4RecSrv extends Service {

    /**
     * Created lazily once and reused for every capture, so the instance registered in startCapture
     * is the same one releaseCapture unregisters.
     */
    private ProjectionCallback projectionCallback;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;

    /**
     * Receives the system's notice that the projection ended, for example when capture is revoked,
     * and drops the display and projection so the fields do not point at a dead session.
     */
    private class ProjectionCallback extends MediaProjection.Callback {

        @Override
        public void onStop() {
            releaseCapture();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification goes up as soon as the service is created, before any capture intent is
        // handled.
        startForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCapture();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions other than these two are ignored; START_NOT_STICKY means the system will not
        // recreate the service after killing it, so a killed capture is not restarted.
        if (intent.getAction().equals("START_REC"))
            startCapture(intent);
        else if (intent.getAction().equals("STOP_REC"))
            stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task from recents stops the service, which leads to onDestroy and so
        // to releaseCapture.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Channels exist only from API 26; the id "MediaProjectionService" must match the one passed
     * to the builder in startForegroundNotification or the notification has no channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            OreoCompat.prepare();
            NotificationChannel channel = ChannelFactory.createChannel("MediaProjectionService", getString(ResourceIdsSecondary.notificationChannelName), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    private void startForegroundNotification() {
        createNotificationChannel();
        Intent i = new Intent(this, PageActivity.class);
        // Tapping the notification opens PageActivity; the immutable flag keeps the system from
        // altering the wrapped intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26)
            builder = NotificationBuilderFactory.createBuilder(this, "MediaProjectionService");
        else
            builder = new Notification.Builder(this);
        builder.setContentTitle(getString(ResourceIdsSecondary.recordingNotificationTitle))
                .setContentText(getString(ResourceIdsSecondary.recordingNotificationText))
                .setSmallIcon(ResourceIdsPrimary.notificationIcon)
                .setContentIntent(pendingIntent)
                .setTicker(getString(ResourceIdsSecondary.recordingNotificationTicker));
        // 1000 is the id this notification is posted under; startForeground rejects id 0.
        startForeground(1000, builder.build());
    }

    /**
     * Every value comes from extras; a missing width, height or result code arrives as -9999.
     * RESULT_CODE and INTENT_DATA must be the result of the screen-capture consent request, since
     * getMediaProjection turns exactly that pair into a projection.
     */
    private void startCapture(Intent intent) {
        Surface surface = intent.getParcelableExtra("SURFACE");
        int outputWidth = intent.getIntExtra("VIDEO_WIDTH", -9999);
        int outputHeight = intent.getIntExtra("VIDEO_HEIGHT", -9999);
        int resultCode = intent.getIntExtra("RESULT_CODE", -9999);
        Intent data = intent.getParcelableExtra("INTENT_DATA");
        if (projectionCallback == null)
            projectionCallback = new ProjectionCallback();
        MediaProjectionManager mpm= (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Any earlier capture is torn down first, so a second START_REC replaces the running
        // session instead of leaking its display and projection.
        releaseCapture();
        mediaProjection = mpm.getMediaProjection(resultCode, data);
        // A null handler delivers the callback on the calling thread's looper.
        mediaProjection.registerCallback(projectionCallback, null);
        // AUTO_MIRROR copies the default display's content into the virtual display, which renders
        // at the extras' size into the given surface with the screen density from ScreenUtils.
        virtualDisplay = mediaProjection.createVirtualDisplay("MP4Rec", outputWidth, outputHeight,
                ScreenUtils.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        // Announces to broadcast receivers that recording has begun, only after the display
        // exists.
        sendBroadcast(new Intent("START_REC"));
    }

    /**
     * Repeated calls do nothing because of the null checks; this runs from startCapture,
     * the projection callback's onStop and onDestroy. The display is released first, and the callback is unregistered before stop() so
     * it does not call back into this method.
     */
    private void releaseCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

}
