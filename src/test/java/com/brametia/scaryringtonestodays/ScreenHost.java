package com.brametia.scaryringtonestodays;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the host's part for the screen tests: the launcher a screen is opened from, the real
 * players the screens bind, the services they start, the device's decoder and MediaStore.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final SoundboardService soundboardService;
    final AudioService audioService;

    ScreenHost() {
        // What the device's decoder reports for each of the one-second tones.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An asset's descriptor is named by its place in the package, so tags can be registered
        // for it before the screen opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Background work of the screens' tasks runs at once; results arrive on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaStoreStandIn());
        // There is one instance of each player for the whole host, so its state carries across
        // reopen and rotation.
        soundboardService = Robolectric.buildService(SoundboardService.class).create().get();
        audioService = Robolectric.buildService(AudioService.class).create().get();
    }

    /** Opens the screen as a user does: taps its title on the start screen. */
    ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        // The screen's bindService connects to its player; a bind of any other service is refused.
        AudioService service = service(screen);
        ComponentName player = new ComponentName(app, service.getClass());
        // A bind to the screen's player receives that service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(player, service.onBind(null));
        try {
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                if (!info.name.equals(player.getClassName()))
                    shadowOf(app).declareComponentUnbindable(new ComponentName(app, info.name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher rows follow activity_000_classes, so the screen's index in that array is
        // its row position.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(screen.getName());
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built with the intent the launcher started, so it receives the same
        // extras.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Closes the screen (Back) and opens it again from the start screen. */
    ActivityController<? extends Activity> reopen(ActivityController<?> controller, Class<? extends Activity> screen) {
        // This is the Back sequence. The settle() call delivers any services the screen starts
        // while closing.
        controller.pause().stop().destroy();
        settle();
        return open(screen);
    }

    /** Turns the device: the screen is made again in the other orientation. */
    void rotate(ActivityController<? extends Activity> controller) {
        int orientation = controller.get().getResources().getConfiguration().orientation;
        // Switches the qualifiers to the other orientation; recreate then builds the screen with
        // them.
        RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_PORTRAIT ? "land" : "port");
        controller.recreate();
        settle();
    }

    /** The service the screen binds. */
    AudioService service(Class<?> screen) {
        // Player screens bind AudioService; every other screen binds SoundboardService.
        return ScreenList.isPlayer(screen) ? audioService : soundboardService;
    }

    /**
     * Hands each service intent the screens started to its service and runs what is due on the
     * main looper, until nothing more is started.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Delivering an intent can start further services, so the loop runs until none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        // Robolectric also lists the bind intents here; the players ignore their START action.
        String name = intent.getComponent().getClassName();
        if (name.equals(SoundboardService.class.getName())) {
            soundboardService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(cls)) {
                // The playlist managers and SetRingtoneService do their work in onHandleIntent.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent)
                        .create().handleIntent().destroy();
            } else {
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The rows of the screen's track list. */
    static List<View> rows(Activity screen) {
        // The recycler's first child holds the rows, and only rows laid out now are counted.
        ViewGroup list = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    static List<String> rowTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen))
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    /** The titles of the screen's tracks, from its resources. */
    static List<String> trackTitles(Activity screen) {
        return trackArray(screen, "_track_titles");
    }

    static List<String> trackFiles(Activity screen) {
        return trackArray(screen, "_track_files");
    }

    private static List<String> trackArray(Activity screen, String suffix) {
        // The arrays are named after the screen's simple name plus the suffix, for example
        // Audio229113_track_titles.
        int id = screen.getResources().getIdentifier(screen.getClass().getSimpleName() + suffix,
                "array", screen.getPackageName());
        return Arrays.asList(screen.getResources().getStringArray(id));
    }

    void tapRow(Activity screen, int index) {
        rows(screen).get(index).performClick();
        settle();
    }

    /**
     * Grants storage, and write-settings when asked (the user's switch in the settings screen,
     * which Settings.System.canWrite reads through the app-op).
     */
    void allowWriting(boolean writeSettings) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Moves the repeat control on to the mode: the control bar's repeat button where the screen
     * shows one, else the repeat menu's entry.
     */
    void nextRepeatMode(Activity screen, Playlist.RepeatMode mode) {
        View button = screen.findViewById(R.id.indicator_repeat);
        // A button that exists but is hidden in this layout falls through to the menu.
        if (button != null && button.isShown()) {
            button.performClick();
            settle();
        } else {
            chooseMenuItem(screen, mode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off
                    : mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all);
        }
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /**
     * Gives the screen's track the tags a device's MediaMetadataRetriever reads from its file.
     */
    void tagTrack(Activity screen, int index, String title, String artist, String album, String year)
            throws IOException {
        String name = screen.getClass().getSimpleName();
        String file = trackFiles(screen).get(index);
        AssetFileDescriptor afd = app.getAssets().openFd(
                name + "/playlist_711100_617121_" + name.substring("Audio".length()) + "/" + file);
        // Through the transform set in the constructor, this source is named "asset@" plus the
        // offset, which is the same name the screen's open produces.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Picks an options menu item. */
    void chooseMenuItem(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** The options menu as the screen prepares it when it is opened. */
    static Menu optionsMenu(Activity screen) {
        // Invalidating the menu and idling makes the screen's menu preparation run before the menu
        // is read.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu();
    }

    /** Long-presses a row and picks the context menu entry with the title. */
    void chooseContextItem(Activity screen, int index, int titleRes) {
        rows(screen).get(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String title = screen.getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            // The context menu is a dialog list, so entries are matched by their title text.
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** Presses the positive button of the dialog the screen shows last. */
    void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }
}
