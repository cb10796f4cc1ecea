package com.mivorio.dev800077.app987176;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.Adapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareAndRingtoneTest {
    private static final String A_URL_TEXT = "Listening to Remote track https://audio.example.invalid/x.mp3";
    private final AppHost host = new AppHost();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Opens the screen and runs the app until its list shows the given number of rows. */
    private <T extends Activity> T open(Class<T> screen, int rows) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= rows);
        assertEquals(rows, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return activity;
    }

    /** Long-presses a row: the context menu the app shows for it. */
    private static AlertDialog menu(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        Adapter items = shadowOf(menu).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            entries.add(items.getItem(i).toString());
        return entries;
    }

    private static void choose(AlertDialog menu, Activity activity, int entry) {
        int index = entries(menu).indexOf(activity.getString(entry));
        assertTrue(activity.getString(entry), index >= 0);
        shadowOf(menu).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static String shared(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the app until the ringtone service has answered. */
    private List<String> answers() throws Exception {
        host.settleUntil(() -> !answers.isEmpty());
        return answers;
    }

    private void setWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void shareSendsTheTrackTheNowPlayingTextOrTheAppName() throws Exception {
        Activity early = Robolectric.buildActivity(Audioplayer_1597287614_a026abd672.class).setup().get();
        shadowOf(early).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio Player", shared(early));

        Activity a = open(Audioplayer_1597287614_a026abd672.class, 5);
        AudioItem chime = Audioplayer_1597287614_a026abd672_PlaylistManager.getCurrentPlaylist().getItem(0);
        chime.album = "Tones";
        chime.year = "2020";
        choose(menu(a, 0), a, R.string.audio_context_menu_share);
        assertEquals("Listening to Chime in C (Tones, 2020)", shared(a));
        choose(menu(a, 3), a, R.string.audio_context_menu_share);
        assertEquals(A_URL_TEXT, shared(a));
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime in C (Tones, 2020)", shared(a));

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Activity b = open(Audioplayer_1597288746_386101ed0a.class, 4);
        choose(menu(b, 1), b, R.string.audio_context_menu_share);
        assertEquals("Listening to Bell in D", shared(b));
        ((RecyclerView) b.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertTrue(host.service(AudioService.class).isTrackLoaded());
        shadowOf(b).clickMenuItem(R.id.share);
        assertEquals(A_URL_TEXT, shared(b));
    }

    @Test
    public void setSoundAsksForWriteSettingsAndStorageThenMakesTheTrackTheDefault() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        byte[] tone = {'O', 'g', 'g', 'S', 1, 2, 3};
        Files.write(new File(music, "tone.ogg").toPath(), tone);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Activity a = open(Audioplayer_1597287614_a026abd672.class, 6);
        choose(menu(a, 5), a, R.string.audio_context_menu_ringtone);

        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        assertNull(shadowOf(host.app).peekNextStartedService());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), answers());
        ContentResolver resolver = a.getContentResolver();
        Uri sound = Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(sound.toString().replaceAll("/\\d+$", "")));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        try (InputStream in = resolver.openInputStream(sound)) {
            for (int b; (b = in.read()) != -1; )
                copy.write(b);
        }
        assertArrayEquals(tone, copy.toByteArray());
        try (Cursor row = resolver.query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
    }

    @Test
    public void setSoundStopsWithAToastForAStreamNoStorageOrNoPhone() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity b = open(Audioplayer_1597288746_386101ed0a.class, 4);
        choose(menu(b, 3), b, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        Activity a = open(Audioplayer_1597287614_a026abd672.class, 5);
        AlertDialog menu = menu(a, 0);
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, a, R.string.audio_context_menu_ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(entries(menu(a, 0)).contains(a.getString(R.string.audio_context_menu_ringtone)));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(menu(a, 1), a, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertTrue(answers.isEmpty());
    }

    @Test
    public void serviceBroadcastsErrorAndKeepsNoRowWhenTheTrackCannotBeCopied() throws Exception {
        String gone = new File(host.app.getFilesDir(), "gone.ogg").getAbsolutePath();
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Gone", "", gone, AudioItem.Source.FOLDER))
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList(SetRingtoneService.ERROR), answers());
        ContentResolver resolver = host.app.getContentResolver();
        assertNull(Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
