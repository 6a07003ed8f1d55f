/*
 * Drives the two audio screens through their long-press and options menus and checks what reaches
 * the system: default ringtone, notification and alarm sounds, toasts, permission and settings
 * requests, and plain-text share intents. Every test starts from the same Audio536717 built in
 * start, with storage mounted, write permission granted and a local broadcast receiver collecting
 * the service's outcome actions into results. A test picks a menu entry on a row, calls
 * device.settle, then reads the ringtone settings, the media store row behind the chosen sound and
 * the collected actions. assertNothingSet and sharedText hold the checks that several tests share.
 */
package com.ralsavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Prefix shared by the service's broadcast actions; the receiver strips it, so results holds
     * bare suffixes such as RINGTONE_SET or ERROR.
     */
    private static final String SERVICE = "com.ralsavia.SetRingtoneService.";
    private final Device device = new Device();
    /**
     * Filled by the receiver registered in start, in arrival order; an empty list means no outcome
     * broadcast came back.
     */
    private final List<String> results = new ArrayList<>();
    private Audio536717 activity;

    @Before
    public void start() {
        // Mounted storage and the write grant open the copy path; deniedPermissionSetsNothing
        // later withdraws the grant for its own run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The receiver is registered before the activity is built, so every broadcast from the
        // first user action onward is caught.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // A filter must list every category an intent carries, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, an action of SERVICE + "ERROR" is recorded as ERROR.
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
        // setup runs the activity through resume; settle then runs before any test uses a row.
        activity = Robolectric.buildActivity(Audio536717.class).setup().get();
        device.settle();
    }

    @Test
    public void bundledTrackBecomesTheDefaultRingtoneNotificationAndAlarm() throws Exception {
        // The bundled asset read straight from the app is the reference each copied file must
        // match byte for byte.
        byte[] chime;
        try (InputStream in = activity.getAssets().open("audio/chime.wav")) {
            chime = in.readAllBytes();
        }
        // The four arrays are parallel: index i pairs a menu entry with its settings type,
        // expected folder and media store flag column, so i = 1 is the notification sound in the
        // notifications folder.
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // Row 0 is the bundled chime, used for all three sound types.
            device.longPress(activity, 0, entries[i]);
            device.settle();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, types[i]);
            // The default URI points at a media store row; its DATA column names the copied file
            // and the flag column must read 1.
            try (Cursor row = device.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, kinds[i]}, null, null, null)) {
                row.moveToFirst();
                File copy = new File(row.getString(0));
                // Joining folder and flag gives one comparison that reports both, e.g. the
                // ringtone pass expects the DIRECTORY_RINGTONES name followed by " 1".
                assertEquals(folders[i] + " 1", copy.getParentFile().getName() + " " + row.getInt(1));
                assertArrayEquals(chime, Files.readAllBytes(copy.toPath()));
            }
        }
        // One RINGTONE_SET per pass and no ERROR; the same action is sent for all three sound
        // types.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void liveStreamIsRefused() {
        // Row 2 is the live stream; it is refused with only a toast.
        device.longPress(activity, 2, R.string.audio_context_menu_ringtone);
        device.settle();
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void deniedPermissionSetsNothing() {
        // With storage denied, the long-press asks for the permission at runtime, and the request
        // is answered as denied.
        shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.longPress(activity, 0, R.string.audio_context_menu_ringtone);
        // The request code and permissions are read back from the shadow, so the reply matches
        // exactly what the activity asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The permission screen intent is drained here so the next read returns the settings
        // intent.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission screen
        // Without the write-settings grant the user is sent to the settings screen, and comes back without it.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted again, so write-settings is the only block left; MODE_ERRORED for
        // this app's uid and package makes that grant read as absent.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The alarm entry now opens a confirmation dialog, and its positive button leads to the
        // settings screen.
        device.longPress(activity, 0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // Handing the cancelled result back lets the activity resolve its pending request; no
        // broadcast may follow and no default may be set.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        device.settle();
        assertNothingSet();
    }

    @Test
    public void shareFromTheOptionsMenu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The options menu shares the current track, the bundled Chime, and its text carries no
        // link, unlike the web tracks below.
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Chime", sharedText());
    }

    @Test
    public void shareFromATrack() {
        // Row 1 is a web track, so the shared text ends with its URL.
        device.longPress(activity, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening https://audio.example.com/music/evening.mp3", sharedText());
    }

    @Test
    public void podcastScreenSharesItsTracks() {
        Audio536718 podcasts = Robolectric.buildActivity(Audio536718.class).setup().get();
        device.settle();
        // Rows on Audio536718 differ: here row 1 is Morning.
        device.longPress(podcasts, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Morning https://audio.example.com/music/morning.mp3", sharedText());
        MenuBuilder menu = new MenuBuilder(podcasts);
        podcasts.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        podcasts.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Chime", sharedText()); // what the player plays, from the other screen
    }

    /**
     * Takes the next started activity off the application shadow, so each call sees a new intent;
     * it fails unless that intent is a plain-text send.
     */
    private String sharedText() {
        Intent sent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", sent.getAction() + " " + sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Checks both that no broadcast arrived and that the ringtone and alarm defaults are still
     * null, as start leaves them unset.
     */
    private void assertNothingSet() {
        assertEquals(0, results.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
    }
}
