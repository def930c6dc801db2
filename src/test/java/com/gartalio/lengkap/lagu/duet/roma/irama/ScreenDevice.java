package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays the device and the system around one audio screen (AudioNNNNNN, id NNNNNN) as Android runs
 * the app: one real AudioService, handed to every bindService; each service the app starts delivered
 * to the service it names (AudioService.onStartCommand; an IntentService, such as the screen's
 * AudioNNNNNN_PlaylistManager or SetRingtoneService, gets onHandleIntent); the screen's tone assets
 * known to MediaPlayer and MediaMetadataRetriever as the device reports them; AsyncTasks run in the
 * background; the main looper idled until all of it is done. A phone, freshly installed: external
 * storage mounted, no runtime permission granted, no write-settings access.
 */
final class ScreenDevice {
    private static final String PERMISSIONS_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    final Application app = RuntimeEnvironment.getApplication();
    final Class<? extends Activity> screen;
    /** "188659" for Audio188659: its assets folder, arrays and playlist manager carry it. */
    final String id;
    /** The app's one audio service. */
    final AudioService service;
    /** Every service intent the app started, in order. */
    final List<Intent> started = new ArrayList<>();
    /** The screen's tone assets: their paths by file name. */
    private final Map<String, String> tones = new HashMap<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<? extends Activity> controller;
    private int startId;

    ScreenDevice(Class<? extends Activity> screen) throws IOException {
        this.screen = screen;
        id = screen.getSimpleName().substring("Audio".length());
        // An asset is opened as a file descriptor at an offset in the package: key it by that offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "package@" + offset;
            }
        });
        registerTones("Audio" + id);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ShadowPausedAsyncTask.overrideExecutor(background);
        service = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        // As on a device, unbinding does not call onServiceDisconnected (only a crashed service does).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Each WAV under the folder, with the duration its header gives, as MediaPlayer and the retriever read it. */
    private void registerTones(String folder) throws IOException {
        for (String name : app.getAssets().list(folder)) {
            String path = folder + "/" + name;
            if (!name.endsWith(".wav")) {
                registerTones(path);
                continue;
            }
            tones.put(path.substring(path.lastIndexOf('/') + 1), path);
            AssetFileDescriptor afd = app.getAssets().openFd(path);
            byte[] header = new byte[44];
            InputStream in = afd.createInputStream();
            in.read(header);
            in.close();
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int duration = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(duration, 0));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(duration));
            afd.close();
        }
    }

    /** The device's data source for one of the screen's tones ("track_1.wav"), to make it report more. */
    DataSource tone(String file) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(tones.get(file));
        afd.close();
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /** Opens the screen as the home screen starts it. */
    Activity open() {
        return open(new Intent().setClassName(app, screen.getName()));
    }

    Activity open(Intent intent) {
        controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller.get();
    }

    Activity activity() {
        return controller.get();
    }

    /** A configuration change (rotation): the screen is destroyed and made again from its saved state. */
    Activity rotate() {
        controller.recreate();
        settle();
        return controller.get();
    }

    /** The user leaves the screen (Home): it stops and stays in the back stack. */
    void leave() {
        controller.pause().stop();
        settle();
    }

    /** The user comes back to the stopped screen. */
    void comeBack() {
        controller.restart().resume();
        settle();
    }

    /**
     * Runs all that is due: the main looper, the services started meanwhile, the AsyncTasks' background
     * parts, until none of them has work left.
     */
    void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            looper.idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                deliver(started);
            }
            else if (background.runAll() == 0 && looper.isIdle()) {
                return;
            }
        }
    }

    /** Lets time pass on the device (playback goes on). */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** As Android: a new IntentService handles each intent; any other service is made once and kept. */
    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        started.add(intent);
        Class<? extends Service> target;
        try {
            target = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(target)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) target, intent).create().handleIntent()
                    .destroy();
            return;
        }
        if (!services.containsKey(target)) {
            services.put(target, Robolectric.buildService(target).create().get());
        }
        services.get(target).onStartCommand(intent, 0, ++startId);
    }

    /** The row the screen shows for a track. */
    View row(int position) {
        RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** A tap on a track's row. */
    void tap(int position) {
        row(position).performClick();
        settle();
    }

    /** A tap on one of the screen's buttons. */
    void click(int viewId) {
        activity().findViewById(viewId).performClick();
        settle();
    }

    /** The context menu a long press on a track's row shows, as the row builds it. */
    ContextMenuBuilder longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Grants or refuses the app access to the system settings (the system's write-settings screen). */
    void allowWriteSettings(boolean allowed) {
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /**
     * The user answers the system's permission dialog for the screen's request, which comes back as
     * Android returns it (the request's activity result).
     */
    void answerPermission(boolean grant) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity()).getNextStartedActivityForResult();
            assertNotNull("no permission request", request);
        } while (!PERMISSIONS_REQUEST.equals(request.intent.getAction()));
        String[] names = request.intent.getStringArrayExtra(PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(names);
        }
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSIONS_NAMES, names).putExtra(PERMISSIONS_RESULTS, results));
        settle();
    }

    /**
     * Managed dialogs as Android keeps them (Robolectric's ShadowActivity only notes them): removeDialog
     * and dismissDialog dismiss the dialog, and the screen saves the showing ones with its state and
     * restores them (onCreateDialog, onPrepareDialog) when it is made again. robolectric.properties names
     * it for all test classes (a class's own @Config would meet activity shadows cached by the others).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Platform.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Platform.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Platform {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
