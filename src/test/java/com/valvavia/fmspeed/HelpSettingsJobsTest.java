/*
 * Exercises the 我的 tab's help, feedback, album and settings screens under Robolectric. Before each
 * test a ContentProvider is registered under the MediaStore authority, keeping image rows in an
 * in-memory SQLite table; picture writes real PNG files into cache folders and inserts their rows,
 * so the album lists them by bucket name. Screens are reached by tapping a view and taking the
 * activity it started from Host.next, which is what userItem and settingsItem wrap. Feedback is
 * checked on the record the backend stores, settings on the "app" SharedPreferences, and toasts
 * through ShadowToast.
 */
package com.valvavia.fmspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.BackendServer;

@RunWith(AppRunner.class)
public class HelpSettingsJobsTest {

    /** The system's media store as the album reads it: image rows, inserted and queried through the ContentResolver. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) makes a database held only in memory, so each new provider instance
            // starts with an empty table.
            db = SQLiteDatabase.create(null);
            // The columns carry the MediaStore names that picture fills and the album queries; a
            // projection naming any other column makes the query fail.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, _display_name TEXT,"
                    + " _size INTEGER, bucket_display_name TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored: every query reads the single images table, with selection,
            // arguments and sort order taken from the caller.
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the uri it was inserted under; SQLite's -1 on failure
            // would be appended just the same.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            // Every row is reported as PNG, which is all that picture writes.
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void mediaStore() {
        // Registered anew before every test, so the onCreate above gives each test an empty table.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void faqAndAboutPagesOpenInWebActivity() {
        Activity main = Host.main();
        Activity help = userItem(main, R.id.help);
        help.findViewById(R.id.common_qa).performClick();
        // WebActivity is built by hand from the intent the help screen started, so the URL its
        // WebView loaded can be read.
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, shadowOf(help).getNextStartedActivity()).setup();
        String faq = loadedUrl(web.get());
        // The FAQ address carries a changing timespan value between a fixed start and a fixed
        // channel-and-version end, so only the two ends are compared.
        assertTrue(faq.startsWith("https://portal.speedapp.example/mobile/qs.html?timespan="));
        assertTrue(faq.endsWith("&channel=portal&version=1.2.1.2"));
        // A new intent sent to the open activity must load the new url and show the title it
        // carries.
        web.newIntent(new Intent(Host.app(), WebActivity.class).putExtra("url", "https://portal.speedapp.example/x.html").putExtra("title", "活动"));
        assertEquals("https://portal.speedapp.example/x.html", loadedUrl(web.get()));
        assertEquals("活动", ((TextView) web.get().findViewById(R.id.title_control)).getText().toString());

        // The about screen is reached through the settings screen.
        Activity about = settingsItem(userItem(main, R.id.setting), R.id.about_version);
        about.findViewById(R.id.user_protocol).performClick();
        assertTrue(loadedUrl(Host.next(about)).startsWith("https://portal.example/mobile/mobile.html?timespan="));
        Host.idle();
        about.findViewById(R.id.private_policy).performClick();
        assertTrue(loadedUrl(Host.next(about)).startsWith("https://portal.example/mobile?timespan="));
    }

    @Test
    public void feedbackWithPictureIsStoredByTheServer() throws Exception {
        // The picture exists before the album opens, so it is among the images the album lists.
        File picture = picture("Camera", "a.png", 0);
        Activity main = Host.main();
        Activity help = userItem(main, R.id.help);
        // While nobody is logged in, submitting feedback leads to LoginActivity.
        help.findViewById(R.id.qa_commit).performClick();
        assertTrue(Host.next(help) instanceof LoginActivity);
        // Host.login returns the user id that the stored feedback must carry.
        String userId = Host.login("13800138101");
        Host.idle();
        help.findViewById(R.id.qa_commit).performClick();
        Activity suggest = Host.next(help);
        RecyclerView tags = suggest.findViewById(R.id.tag_list);
        // The tag at index 2 is the one the server is later expected to store as 反馈建议.
        tags.getChildAt(2).findViewById(R.id.check).performClick();
        ((EditText) suggest.findViewById(R.id.content_text)).setText("加速后游戏仍然卡顿严重");
        ((EditText) suggest.findViewById(R.id.user_phone)).setText("13800138000");
        Activity album = openAlbum(suggest);
        RecyclerView photos = album.findViewById(R.id.photo_list);
        // The check-box panel selects the picture; tapping the picture itself opens a preview
        // titled with the file name.
        photos.getChildAt(0).findViewById(R.id.checkbox_pannel).performClick();
        photos.getChildAt(0).findViewById(R.id.photo).performClick();
        assertEquals("a.png", ((TextView) Host.next(album).findViewById(R.id.title_control)).getText().toString());
        album.findViewById(R.id.ok).performClick();
        // Robolectric does not return results between activities by itself, so the album's result
        // is handed to the feedback screen by hand.
        shadowOf(suggest).receiveResult(album.getIntent(), Activity.RESULT_OK,
                shadowOf(album).getResultIntent());
        // One picture chosen means only the first preview panel is shown.
        assertEquals(View.VISIBLE, suggest.findViewById(R.id.pic_0_pannel).getVisibility());
        assertEquals(View.GONE, suggest.findViewById(R.id.pic_1_pannel).getVisibility());

        suggest.findViewById(R.id.qa_commit).performClick();
        // Submission happens off the main thread; the backend's list of stored feedback shows when
        // it arrived.
        Host.waitUntil(() -> !Host.server.feedback().isEmpty());
        BackendServer.Feedback stored = Host.server.feedback().get(0);
        assertEquals(userId, stored.fields.get("userId"));
        assertEquals("反馈建议", stored.fields.get("tag"));
        assertEquals("加速后游戏仍然卡顿严重", stored.fields.get("content"));
        assertEquals("13800138000", stored.fields.get("contactsPhone"));
        // The uploaded bytes must equal the file on disk.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), stored.pictures.values().iterator().next());
        Host.waitUntil(() -> "反馈提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // The feedback screen is expected to be finishing within 1.5 s of the success toast.
        Host.idle(Duration.ofMillis(1500));
        assertTrue(suggest.isFinishing());
    }

    @Test
    public void feedbackRefusesShortTextEmptyPhoneAndDeniedAlbum() {
        Activity suggest = Host.start(new Intent(Host.app(), SuggestActivity.class));
        EditText content = suggest.findViewById(R.id.content_text);
        // 250 characters are typed, and the field must keep only 200 and show 200/200.
        content.setText(new String(new char[250]).replace('\0', '卡'));
        assertEquals(200, content.length());
        assertEquals("200/200", ((TextView) suggest.findViewById(R.id.text_num)).getText().toString());
        // Four characters is under the ten that are required.
        content.setText("游戏很卡");
        suggest.findViewById(R.id.qa_commit).performClick();
        assertEquals("问题描述不能少于10个字", ShadowToast.getTextOfLatestToast());
        Host.idle();
        content.setText("加速后游戏仍然卡顿严重");
        suggest.findViewById(R.id.qa_commit).performClick();
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        Host.idle();
        suggest.findViewById(R.id.upload_pic).performClick();
        // The denial is delivered directly; it must give the album-denied toast, and no request
        // may have reached the suggest endpoint.
        suggest.onRequestPermissionsResult(SuggestActivity.OPEN_ALBUM_PERMISSION_CODE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("访问相册权限被拒绝，打开相册失败", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.server.calls("/openapi/speedup/mg/mgSuggest.do").isEmpty());
    }

    @Test
    public void albumRefusesAFourthPictureAndOneOf5MB() throws Exception {
        // Size 0 keeps the PNG's own size, because padding happens only when the size asked for
        // exceeds the file's length.
        for (int i = 1; i <= 4; i++) {
            picture("Camera", i + ".png", 0);
        }
        // big.png is exactly MAX_PIC_SIZE, so a file of that size already counts as too large.
        picture("Camera", "big.png", AlbumActivity.MAX_PIC_SIZE);
        Activity album = openAlbum(Host.start(new Intent(Host.app(), SuggestActivity.class)));
        RecyclerView photos = album.findViewById(R.id.photo_list);
        assertEquals(5, photos.getAdapter().getItemCount());
        // big.png has the highest date_added and is expected at row 0, with its large-size border
        // shown.
        assertEquals(View.VISIBLE, photos.getChildAt(0).findViewById(R.id.large_tip_border).getVisibility());
        assertFalse(check(photos, 0));
        assertEquals("单张图片不大于5M", ShadowToast.getTextOfLatestToast());
        // Three normal pictures are accepted; a fourth is refused with its own toast.
        assertTrue(check(photos, 1) && check(photos, 2) && check(photos, 3));
        assertFalse(check(photos, 4));
        assertEquals("最多支持同时选择三张图片", ShadowToast.getTextOfLatestToast());
        album.findViewById(R.id.ok).performClick();
        // The result carries the three chosen pictures under "pic".
        assertEquals(3, shadowOf(album).getResultIntent().getParcelableArrayListExtra("pic").size());
    }

    @Test
    public void albumKeepsAPictureCheckedAcrossFolders() throws Exception {
        // Each folder holds one picture, which is the "(1)" that folder asserts; the Camera one is
        // over the limit and cannot be checked.
        picture("Camera", "big.png", AlbumActivity.MAX_PIC_SIZE + 1);
        picture("Screenshots", "shot.png", 0);
        Activity album = openAlbum(Host.start(new Intent(Host.app(), SuggestActivity.class)));
        RecyclerView photos = album.findViewById(R.id.photo_list);
        folder(album, "Screenshots");
        // A check made in Screenshots must survive a switch to Camera and back.
        assertTrue(check(photos, 0));
        folder(album, "Camera");
        assertFalse(((CheckBox) photos.getChildAt(0).findViewById(R.id.check)).isChecked());
        folder(album, "Screenshots");
        assertTrue(((CheckBox) photos.getChildAt(0).findViewById(R.id.check)).isChecked());
        album.findViewById(R.id.ok).performClick();
        assertEquals(1, shadowOf(album).getResultIntent().getParcelableArrayListExtra("pic").size());
    }

    @Test
    public void settingsAreKeptAndLeadToAboutWechatAndVersionCheck() {
        Activity main = Host.main();
        Activity settings = userItem(main, R.id.setting);
        // Defaults the screen must show; each switch is tapped once, flipping it.
        int[] toggles = {R.id.remind_version, R.id.auto_run_game, R.id.text_guide, R.id.person_style, R.id.msg_push};
        boolean[] was = {true, false, true, false, false};
        for (int i = 0; i < toggles.length; i++) {
            CheckBox onOff = settings.findViewById(toggles[i]).findViewById(R.id.item_icon_onoff);
            assertEquals(was[i], onOff.isChecked());
            onOff.performClick();
        }
        // The activity is finished before the preferences are read, then reopened to show that
        // each switch comes back flipped from the stored values.
        settings.finish();
        Map<String, ?> stored = Host.app().getSharedPreferences("app", 0).getAll();
        // Key names differ from the view ids: remind_version is stored as check_version,
        // auto_run_game as auto_run and text_guide as show_guide.
        assertEquals(false, stored.get("check_version"));
        assertEquals(true, stored.get("auto_run"));
        assertEquals(false, stored.get("show_guide"));
        assertEquals(true, stored.get("person_style"));
        assertEquals(true, stored.get("msg_push"));
        settings = Host.start(new Intent(Host.app(), SettingActivity.class));
        for (int i = 0; i < toggles.length; i++) {
            assertEquals(!was[i], ((CheckBox) settings.findViewById(toggles[i]).findViewById(R.id.item_icon_onoff)).isChecked());
        }

        Activity about = settingsItem(settings, R.id.about_version);
        assertEquals("版本 1.2.1.2", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.account_safe).performClick();
        assertTrue(Host.next(about) instanceof SafeActivity);
        assertTrue(settingsItem(settings, R.id.gf_wechart) instanceof WechartCodeActivity);
        // Earlier version checks are counted first, so exactly one more call must come from the
        // button.
        int checks = Host.server.calls("/openapi/speedup/mg/getPackage").size();
        settings.findViewById(R.id.check_version).performClick();
        assertEquals("正在检查版本...", ShadowToast.getTextOfLatestToast());
        Host.waitUntil(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(checks + 1, Host.server.calls("/openapi/speedup/mg/getPackage").size());
    }

    /** Taps an item of the settings screen and returns the screen it starts. */
    private static Activity settingsItem(Activity settings, int item) {
        settings.findViewById(item).performClick();
        return Host.next(settings);
    }

    /** Taps the check box of a row; returns whether it stays checked. */
    private static boolean check(RecyclerView photos, int row) {
        // A refused selection leaves the box unchecked, which is how callers tell a refusal apart.
        View item = photos.getChildAt(row);
        item.findViewById(R.id.checkbox_pannel).performClick();
        return ((CheckBox) item.findViewById(R.id.check)).isChecked();
    }

    /** Picks a folder in the album's folder list, checking its picture count as listed. */
    private static void folder(Activity album, String name) {
        album.findViewById(R.id.spinner_view).performClick();
        Host.idle();
        RecyclerView folders = ShadowDialog.getLatestDialog().findViewById(R.id.album_type_list);
        // Every row whose name matches is tapped, and each must list a count of (1).
        for (int i = 0; i < folders.getChildCount(); i++) {
            View item = folders.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.item_text)).getText().toString())) {
                assertEquals("(1)", ((TextView) item.findViewById(R.id.item_text_count)).getText().toString());
                item.performClick();
            }
        }
        Host.idle();
        assertEquals(name, ((TextView) album.findViewById(R.id.spinner_text_view)).getText().toString());
    }

    private static String loadedUrl(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** Opens an item of the 我的 tab and returns the screen it starts. */
    private static Activity userItem(Activity main, int item) {
        main.findViewById(R.id.tab_user).performClick();
        Host.idle();
        main.findViewById(item).performClick();
        return Host.next(main);
    }

    /** Taps 上传图片 with the album permission granted, as the user would, and returns the loaded album. */
    private static Activity openAlbum(Activity suggest) {
        suggest.findViewById(R.id.upload_pic).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        suggest.onRequestPermissionsResult(SuggestActivity.OPEN_ALBUM_PERMISSION_CODE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The album is built from the intent the feedback screen started for a result.
        Activity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(suggest).peekNextStartedActivityForResult().intent).setup().get();
        // The album shows a dialog while it loads; the wait ends when that dialog hides.
        Host.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return album;
    }

    /**
     * Static, so it keeps counting across tests; each inserted row gets a larger date_added than
     * all earlier ones.
     */
    private static long added = 0;

    /** A real image file in a bucket folder, padded to the given size, and its row in the media store. */
    private static File picture(String bucket, String name, long size) throws Exception {
        File dir = new File(Host.app().getCacheDir(), bucket);
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        // setLength only grows the file; the 8×8 PNG is written first and the size is reached by
        // extending the file.
        if (size > file.length()) {
            try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                f.setLength(size);
            }
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.TITLE, name);
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The size is read after padding, so the stored row holds the padded length the album
        // checks.
        row.put(MediaStore.Images.Media.SIZE, file.length());
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.Images.Media.DATE_ADDED, ++added);
        Host.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }
}
