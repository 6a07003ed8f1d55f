/*
 * Runs one request at a time on the IntentService worker thread. It reads the track, the playlist
 * folder and the sound kind from the intent extras, and picks the shared folder and media store
 * flag column for that kind. It opens the audio either from the app's assets or from its URL, then
 * writes a copy and registers it with the media store. From Android Q on it inserts first and
 * writes through the returned uri; before Q it writes the file first and registers its path. Only
 * a media store uri that is not null becomes the default, and every outcome ends in exactly one
 * local broadcast.
 */
package com.ralsavia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE): the audio is
 * copied into the shared folder for that kind of sound, registered with the media store as that
 * kind and set as the default. Ends with the local broadcast RINGTONE_SET, or ERROR when it could
 * not.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ralsavia.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ralsavia.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra means TYPE_RINGTONE.
        int type = intent.getIntExtra("com.ralsavia.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory;
        String kindColumn;
        // TYPE_NOTIFICATION and TYPE_ALARM get their own folder and column; any other value takes
        // the ringtone folder and column.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.Media.IS_RINGTONE;
        }

        // Starts as ERROR and becomes RINGTONE_SET only after the default has been set, so any
        // early return through the catch still reports a failure.
        String action = "com.ralsavia.SetRingtoneService.ERROR";
        try {
            InputStream in;
            String name;
            // For an asset, a playlist folder of null or "" means the uri is taken from the asset
            // root; otherwise "folder/uri" is used, for example "sounds" and "bell.mp3" give
            // "sounds/bell.mp3".
            if (item.isAsset()) {
                // The screens open an asset as the uri inside the playlist's folder, if it has one.
                in = getAssets().open(folder == null || "".equals(folder) ? item.uri : folder + "/" + item.uri);
                // Only the last path part of the asset uri is kept as the file name.
                name = new File(item.uri).getName();
            } else {
                in = new URL(item.uri).openStream();
                name = Uri.parse(item.uri).getLastPathSegment();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The extension is cut after the last dot and lower-cased: "Song.MP3" gives "mp3". A
            // name with no dot gives lastIndexOf -1, so the whole name is looked up.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
            // Flags the entry as this kind of sound, so it appears in the system picker for that
            // kind.
            values.put(kindColumn, true);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the shared folder, and it is
                // written through its uri; the media store refuses a path (_data) from the app.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // The copy happens after the insert because, on Q and later, the file only
                    // exists once the media store has created it.
                    copy(in, null, uri);
                } else {
                    // No entry was made, so the opened audio stream is closed here because copy
                    // will not run.
                    in.close();
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The public folder may not exist yet; the result of mkdirs is ignored, and a
                // failure shows up when the file is opened.
                dir.mkdirs();
                File file = new File(dir, name);
                // Before Q the file is written first, so that the DATA path registered next
                // already points at the finished audio.
                copy(in, file, null);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Without a media store entry there is nothing to make the default.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.ralsavia.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // A media store that refuses the entry throws; the screens then get ERROR.
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        // The default category is added, so receivers whose filter lists CATEGORY_DEFAULT match
        // this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the audio to the file, or without one to the media store uri, and closes both streams.
     */
    private void copy(InputStream in, File file, Uri uri) throws IOException {
        // The outer finally closes the input even when the output cannot be opened, because the
        // input was opened by the caller.
        try {
            OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
            try {
                // Streams the audio in 8 KB chunks until read returns -1, so a file of any size is
                // copied without loading it all into memory.
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
