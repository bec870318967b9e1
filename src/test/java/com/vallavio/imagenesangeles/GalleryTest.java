/*
 * Runs the gallery under Robolectric on a 360x640dp xxhdpi screen and checks it end to end: the
 * launcher's grid, a tap into the photo screen, sharing through FileAssetProvider, ImageLoadTask's
 * tag check with BitmapCache, and the wallpaper menu with its storage-permission path.
 * startGallery runs before each test and launches whatever activity the launch intent names.
 * AsyncTask work runs inline on the calling thread, but its results are posted, so each step that
 * loads images, shows a dialog or sends a broadcast is followed by idle().
 */
package com.vallavio.imagenesangeles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Drives the gallery as a user does: started as the launcher, a tap, a long-press and its menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GalleryTest {

    /**
     * The asset folder; joined with a name from the photo arrays, it gives the path that
     * ImageLoadTask, BitmapCache and FileAssetProvider all key on.
     */
    private static final String FOLDER = "Gallery111918/gallery_619832_571259_111918/";

    /**
     * List positions in the long-press menu; they must follow the order in which the gallery adds
     * its items.
     */
    private static final int WALLPAPER_ITEM = 0;

    private static final int SHARE_ITEM = 1;

    private final Application app = RuntimeEnvironment.getApplication();

    private Gallery111918 gallery;

    @Before
    public void startGallery() throws Exception {
        // Image loads run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Resolving the class from the launch intent checks that the launcher entry is the
        // gallery; asSubclass throws ClassCastException otherwise.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() creates, starts, resumes and shows the activity, so the grid is laid out before
        // any test reads it.
        gallery = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Gallery111918.class), launch)
                .setup().get();
        // Delivers the thumbnail results that the inline loads posted.
        idle();
    }

    @Test
    public void browseShowsOneSquareCellPerThumbnail() throws Exception {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        String[] thumbnails = gallery.getResources().getStringArray(R.array.Gallery111918_photo_index_files);

        // 1080x1920: min(360, 640) gives 3 columns of 360.
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // RecyclerView holds children only for laid-out items, so this equality also requires
        // every thumbnail to fit on screen.
        assertEquals(thumbnails.length, recycler.getChildCount());
        for (int i = 0; i < thumbnails.length; i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            assertEquals(360, thumbnail.getLayoutParams().width);
            // Pixels are compared rather than drawables, so a cache hit and a fresh decode both
            // pass.
            assertSamePixels(FOLDER + thumbnails[i], thumbnail);
        }
        assertEquals(gallery.getString(R.string.Gallery111918_activity_title), gallery.getSupportActionBar().getTitle());
        // The launcher must not show Up, while the photo screen below must.
        assertFalse(isUpShown(gallery));
    }

    @Test
    public void tapOpensFullPhotoAndUpReturns() throws Exception {
        // The started intent is only recorded, not run, so the content screen is built from it by
        // hand.
        cell(1).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery111918_Content.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes a missing extra fail here instead of matching the content screen's
        // own default of 0.
        assertEquals(1, intent.getIntExtra("index_position", -1));

        Gallery111918_Content content = Robolectric.buildActivity(Gallery111918_Content.class, intent).setup().get();
        // Delivers the photo if the cache missed and ImageLoadTask posted it.
        idle();
        // Position 1 names photo_2.jpg in the photo array.
        assertSamePixels(FOLDER + "photo_2.jpg", content.findViewById(R.id.photo));
        // Shown because isParentReachable finds a loadable parent class other than the content
        // screen itself.
        assertTrue(isUpShown(content));

        // Home goes through AppCompat's Up handling to onSupportNavigateUp, which finishes rather
        // than starting a new parent.
        shadowOf(content).clickMenuItem(android.R.id.home);
        assertTrue(content.isFinishing());
    }

    @Test
    public void shareSendsPhotoThroughOwnProvider() throws Exception {
        pickFromMenu(1, SHARE_ITEM);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Agrees with FileAssetProvider.getType, which answers image/jpeg for every URI.
        assertEquals("image/jpeg", send.getType());

        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/jpeg", app.getContentResolver().getType(stream));
        // Byte-for-byte equality shows that the provider streams the raw asset, not a re-encoded
        // bitmap.
        assertArrayEquals(read(app.getAssets().open(FOLDER + "photo_2.jpg")),
                read(app.getContentResolver().openInputStream(stream)));
        try {
            // The extra segment makes a path that names no asset, so openFd's IOException must
            // arrive as FileNotFoundException.
            app.getContentResolver().openInputStream(Uri.withAppendedPath(stream, "missing.jpg"));
            fail("a missing asset is served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void imageLoadSkipsViewWaitingForAnotherFileAndCaches() throws Exception {
        String file = FOLDER + "photo_3.jpg";
        ImageView recycled = new ImageView(app);
        // The tag names photo_1, as a recycled view would after being rebound, so the finished
        // load of photo_3 must not reach it.
        recycled.setTag(FOLDER + "photo_1.jpg");
        BitmapCache cache = BitmapCache.getInstance(app);
        // A miss returns null and starts the task; the inline executor decodes and caches at once.
        assertNull(cache.getBitmap(file, new ImageLoadTask(recycled, file)));
        idle();
        // idle() ran onPostExecute, whose tag check skipped the view, yet doInBackground had
        // already cached the bitmap.
        assertNull(recycled.getDrawable());

        // Cached now: no task is started.
        assertTrue(decode(file).sameAs(cache.getBitmap(file, null).getBitmap()));
    }

    @Test
    public void wallpaperCopiesPhotoAndOffersSetAsChooser() throws Exception {
        // Granted beforehand, so the menu pick saves at once without a rationale dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickFromMenu(0, WALLPAPER_ITEM);
        // The second pick of the same photo must land beside the first, as wallpaper1.jpg, rather
        // than overwrite it.
        pickFromMenu(0, WALLPAPER_ITEM);

        byte[] photo = read(app.getAssets().open(FOLDER + "photo_1.jpg"));
        assertArrayEquals(photo, read(new FileInputStream(picture("wallpaper.jpg"))));
        assertArrayEquals(photo, read(new FileInputStream(picture("wallpaper1.jpg"))));

        // Takes the first recorded start, the chooser from the first pick.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(gallery.getString(R.string.set_as_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // A MediaStore content URI shows that the copy was registered with the media store, not
        // passed as a file path.
        assertTrue(attach.getData().toString().startsWith("content://media/"));
    }

    @Test
    public void wallpaperAsksForStoragePermissionFirst() throws Exception {
        // With the rationale forced, the gallery must explain first and request nothing until the
        // positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pickFromMenu(0, WALLPAPER_ITEM);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        // Code 2 is the request code that the results below are replayed with.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // A denial saves nothing; the later grant saves, so the copy happens in the result
        // callback and not at the menu pick.
        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(picture("wallpaper.jpg").exists());
        gallery.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(picture("wallpaper.jpg").exists());
    }

    @Test
    public void wallpaperSetDirectlyWhenNoAppTakesChooser() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Makes starting an intent with no matching activity fail, so the chooser finds no app;
        // with hasFallback false, the gallery is expected to set the wallpaper itself.
        shadowOf(app).checkActivities(true);
        pickFromMenu(2, WALLPAPER_ITEM);

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(app);
        // The shadow keeps the bitmap given to WallpaperManager; one pixel of photo_3 tells that
        // cell 2's photo was set.
        Bitmap wallpaper = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(decode(FOLDER + "photo_3.jpg").getPixel(1, 1), wallpaper.getPixel(1, 1));

        // A device sends this after setStream; Robolectric does not.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // The broadcast after the set must show exactly one success toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // A second change still leaves one toast, so the gallery toasts once per set and ignores
        // later wallpaper changes.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Long-presses the cell and picks an item of the context menu that shows. */
    private void pickFromMenu(int position, int item) {
        // performLongClick returns true only when a listener consumed it, so this also checks that
        // cells handle long-press.
        assertTrue(cell(position).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks by list position, hence WALLPAPER_ITEM and SHARE_ITEM.
        shadowOf(menu).clickOnItem(item);
        // Runs the work the pick posted, such as the save, the chooser start or the rationale
        // dialog.
        idle();
    }

    private View cell(int position) {
        RecyclerView recycler = gallery.findViewById(R.id.recycler);
        // Null for a position that is not laid out, which would throw here; the tests use
        // positions 0 to 2 only.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean isUpShown(AndromoActivity activity) {
        // Tests the display bit that setDisplayHomeAsUpEnabled sets in AndromoActivity.onCreate.
        return (activity.getSupportActionBar().getDisplayOptions()
                & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static File picture(String name) {
        // The album folder that the gallery writes its wallpaper copies to, inside the shared
        // Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Imagenes de Angeles/" + name);
    }

    private void assertSamePixels(String asset, ImageView view) throws Exception {
        // A view still waiting for its load has a null drawable, and the getBitmap call then
        // throws.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap expected = decode(asset);
        // sameAs compares size, config and every pixel; the asset path labels a failure.
        assertTrue(asset, expected.sameAs(shown));
    }

    private Bitmap decode(String asset) throws Exception {
        return BitmapFactory.decodeStream(app.getAssets().open(asset));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read returns -1; an empty stream gives an empty array.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void idle() {
        // Runs everything due on the main looper: posted task results, dialog clicks and broadcast
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
