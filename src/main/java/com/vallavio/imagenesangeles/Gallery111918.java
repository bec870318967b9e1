/*
 * Shows a grid of photos packaged as app assets, opens a detail screen when one is tapped, and
 * offers a long-press menu to share a photo or set it as wallpaper. onCreate sizes the thumbnails
 * from the display, builds the RecyclerView with IndexAdapter, and registers a wallpaper-change
 * receiver that onDestroy unregisters. The context menu carries the adapter position as the item
 * id. The wallpaper action saves that position in selectedPosition so onRequestPermissionsResult
 * can continue after the storage permission prompt. setAsWallpaper copies the asset into public
 * Pictures, resolves a MediaStore content URI for the copy and offers it to an attach-data
 * chooser, with WallpaperManager as a fallback.
 */
package com.vallavio.imagenesangeles;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery111918 extends AndromoActivity {

    /**
     * Assigned in onCreate only when the layout contains the recycler view; it stays null
     * otherwise.
     */
    IndexAdapter adapter;

    protected RecyclerView.LayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not loaded yet; onCreate reads it from AppConfig only while it still holds -1.
     */
    int displayMode = -1;

    private int lastIndex = -1;

    /**
     * The photo chosen for wallpaper, kept across the asynchronous permission request and read
     * back in onRequestPermissionsResult.
     */
    private int selectedPosition;

    /**
     * Fixed when the activity is constructed; it gates the wallpaper menu entry, context-menu
     * registration and setAsWallpaper itself.
     */
    private boolean wallpaperEnabled = !DeviceInfo.isWallpaperUnsupported();

    private boolean shareEnabled = true;

    /**
     * Set just before WallpaperManager.setStream and cleared on IOException or by the receiver
     * after it shows its toast, so only a wallpaper set here produces the success message.
     */
    private boolean wallpaperPending = false;

    /**
     * Final so that the instance registered in onCreate is the same one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Edge length in pixels of each square thumbnail; it stays 0 until onCreate computes it, and
     * ThumbnailHolder reads it when each holder is built.
     */
    private int thumbnailSize = 0;

    private int columnCount = 0;

    /**
     * Any value other than 1 falls through to the linear layout in onCreate.
     */
    private int layoutType = 1; // 0=list; 1=grid

    /**
     * Set to 2 before the rationale dialog so that the dialog's callback requests with the code
     * onRequestPermissionsResult handles.
     */
    int permissionRequestCode;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery111918_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker, passing the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * onCreateContextMenu stores the adapter position as the item id and the action as the group
     * id: 1 sets a wallpaper, 3 shares, 2 is consumed with no action. Any other group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // ListView.INVALID_POSITION and RecyclerView.NO_POSITION are both -1, so an item built
        // from a holder that has no position is skipped here.
        if (position != ListView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.wallpaperEnabled) {
                        // Both values are stored before any request, because the permission result
                        // arrives later in a separate callback.
                        permissionRequestCode = 2;
                        this.selectedPosition = position;
                        // If storage permission is already granted, the wallpaper is set at once.
                        // Otherwise a rationale dialog or a direct request is shown, and the work
                        // resumes in onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Explain to the user why we need to write the permission.
                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(getString(R.string.file_save_permission_request))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        // Uses the stored permissionRequestCode, which is 2
                                                        // here and so matches case (2) in
                                                        // onRequestPermissionsResult.
                                                        ActivityCompat.requestPermissions(Gallery111918.this,
                                                                new String[]{
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                permissionRequestCode);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(Gallery111918.this,
                                                                new String[]{
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                permissionRequestCode);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        })
                                        .create().show();

                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            // Permission has already been granted
                            setAsWallpaper(position);

                        }
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (this.shareEnabled) {
                        Intent shareChooser;
                        if (this.shareEnabled) {
                            // Builds an ACTION_SEND whose stream is a content URI under the app's
                            // FileAssetProvider authority followed by the asset path, so the
                            // receiving app reads the image through that provider instead of from
                            // a file copy.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String assetPath = getAssetPath(position);
                            if (assetPath != "") {
                                shareIntent.putExtra(Intent.EXTRA_STREAM,
                                        Uri.parse("content://com.vallavio.imagenesangeles.provider.FileAssetProvider/"
                                                + assetPath));
                                // When the asset path is empty, no chooser is built and nothing is
                                // started.
                                shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareChooser = null;
                            }
                        } else {
                            shareChooser = null;
                        }
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    // The share item is reported as handled even when sharing is disabled or no
                    // chooser was built.
                    return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the views are set up and kept for the activity's whole lifetime; the
        // matching unregister is in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        this.registerReceiver(this.wallpaperReceiver, filter);

        if (this.displayMode == -1) {
            this.displayMode = AppConfig.getDisplayMode(this);

        }

        setToolbarTitle(R.string.Gallery111918_activity_title);

        // If the layout has no recycler view, no adapter is created and only the ad below is
        // loaded.
        this.recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Example at 1000x1800: min(333, 600) = 333, and 1000 / 333 = 3 columns. Since 3 <
            // 3.003 the count rises to 4, and the size becomes 1000 / 4 = 250. At 1080x1920 the
            // division is exact, giving 3 columns of 360.
            thumbnailSize = Math.min((display.getWidth() / 3), (display.getHeight() / 3));
            columnCount = display.getWidth() / thumbnailSize;

            // Rounding the column count up and then recomputing the size keeps columnCount *
            // thumbnailSize within the display width.
            if (columnCount < (double) display.getWidth() / thumbnailSize) {
                columnCount += 1;
            }

            thumbnailSize = display.getWidth() / columnCount;

            this.recyclerView.setHasFixedSize(true);

            // With the default layoutType of 1, a grid of columnCount columns is used; 0 and any
            // other value give a single-column list.
            switch (this.layoutType) {
                case 0:
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    this.layoutManager = new GridLayoutManager(this, columnCount);
                    break;
            }

            this.recyclerView.setLayoutManager(this.layoutManager);

            this.adapter = new IndexAdapter(this);

            // The grid item decoration is added only in grid mode.
            if (this.layoutType == 1) {
                this.recyclerView.addItemDecoration(new GridItemDecoration(this));

            }

            this.recyclerView.setAdapter(this.adapter);
        }

        // The ad loads whether or not the recycler view exists.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver call in onCreate; the receiver is registered once per
        // instance and unregistered once.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Code 2 resumes the wallpaper action for selectedPosition, but only when the first result is
     * granted. A denial, or an empty results array from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case (2): {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do the
                    // external write-related task
                    setAsWallpaper(this.selectedPosition);
                }
                // Returning here skips the superclass call for code 2; every other code reaches
                // it.
                return;
            }

            default: {
            }

        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Wallpaper-change broadcasts from any source arrive here. Only the first one after
     * wallpaperPending is set shows a toast, because the flag is cleared at once.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context,
                Intent intent) {

            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();

                wallpaperPending = false;
            }

        }
    }

    /**
     * One item per entry in the photo_index_files string array, which names thumbnail files in the
     * gallery asset folder. Positions here also index photo_files in getAssetPath, so share and
     * wallpaper act on the photo at the same index as the tapped thumbnail.
     */
    public final class IndexAdapter extends RecyclerView.Adapter {

        private BitmapCache bitmapCache = null;

        int photoIndexFilesId = R.array.Gallery111918_photo_index_files;

        Resources resources = getResources();

        String[] photoIndexFiles = resources.getStringArray(photoIndexFilesId);

        private Context context;

        private final LayoutInflater inflater;

        public IndexAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            // The cache comes from BitmapCache.getInstance and is used in onBindViewHolder.
            this.bitmapCache = BitmapCache.getInstance(context);
        }

        @Override
        public final int getItemCount() {
            return photoIndexFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                int position) {
            // Builds the asset path, tags the view with it and asks the cache, handing it a load
            // task. On a hit, the drawable is set and the tag cleared. On a miss, the tag still
            // records which file the view was last bound to.
            ThumbnailHolder holder = (ThumbnailHolder) viewHolder;

            if (holder != null && holder.thumbnail != null) {
                String file = "Gallery111918/gallery_619832_571259_111918" + "/" + this.photoIndexFiles[position];

                ImageLoadTask imageLoadTask = new ImageLoadTask(
                        holder.thumbnail, file);

                holder.thumbnail.setTag(file);

                BitmapDrawable bitmapDrawable = this.bitmapCache.getBitmap(
                        file, imageLoadTask);

                if (bitmapDrawable != null) {
                    holder.thumbnail.setImageDrawable(bitmapDrawable);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        /**
         * Inflates from the parent's context with attachToRoot false, because RecyclerView
         * attaches item views itself; the adapter's stored inflater is not used here.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            // create a new view
            View indexItem = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new ThumbnailHolder(indexItem);
        }

        /**
         * Registers taps for opening the detail screen, and registers long-press menus only when
         * wallpaper or share was enabled at the time the holder was built.
         */
        public final class ThumbnailHolder extends
                RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            public ThumbnailHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = itemView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Each thumbnail is made a square of thumbnailSize pixels on both sides, so a
                    // size of 250 gives 250x250.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            /**
             * Loads the detail activity by class name at run time and passes the position as
             * "index_position". FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and
             * clears the activities above it. If the class cannot be found, the tap does nothing.
             */
            @Override
            public final void onClick(View view) {
                int position = this.getAdapterPosition();

                try {
                    Class<?> cls = Class.forName("com.vallavio.imagenesangeles.Gallery111918_Content");

                    Intent intent = new Intent(Gallery111918.this, cls);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", position);
                    ActivityLauncher.launch(Gallery111918.this, intent);
                } catch (ClassNotFoundException ex) {
                }

            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position goes into the item id and the action into the group id (1
                // wallpaper, 3 share), which is how onContextItemSelected decodes them.
                int position = this.getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1, position, 0,
                            R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0,
                            R.string.photo_context_menu_share);
                }
            }
        }
    }

    private Uri copyAssetToPictures(int position, boolean isWallpaper) {
        Uri destinationUri = null;
        String assetPath = this.getAssetPath(position);
        if (assetPath != "") {
            Uri uriSource = Uri.parse(assetPath);
            if (uriSource != null) {
                String fileName = uriSource.getLastPathSegment();
                // The extension includes the dot: "angel.png" gives ".png".
                String extension = fileName.substring(fileName.lastIndexOf("."));

                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";

                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }

                File storageDir = null;
                // From API 8 the public Pictures directory is asked for. Older versions build the
                // same path by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Imagenes de Angeles");
                } else {
                    storageDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator
                            + "Imagenes de Angeles");
                }

                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }

                String destinationAbsolutePath = storageDir.getAbsolutePath();

                if (destinationAbsolutePath != null) {
                    destinationAbsolutePath = buildUniqueFileUri(
                            destinationAbsolutePath,
                            fileName,
                            extension);
                }

                if (destinationAbsolutePath != null) {
                    destinationUri = Uri.parse(destinationAbsolutePath);
                }

                File destinationFile = null;
                if (destinationUri != null) {
                    destinationFile = new File(destinationUri.getPath());
                }

                if (destinationFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package. A
                        // compressed asset throws FileNotFoundException, an IOException, which the
                        // catch below handles.
                        AssetFileDescriptor sourceFd = getResources().getAssets().openFd(assetPath);

                        copyStream(sourceFd, destinationFile);

                        // The scan may not have finished when setAsWallpaper queries MediaStore;
                        // the insert branch there covers a row that is still missing.
                        Intent scanIntent = new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri);

                        sendBroadcast(scanIntent);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A partial copy is removed, so setAsWallpaper offers no broken file.
                        destinationFile.delete();
                        Toast.makeText(Gallery111918.this,
                                R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // After a failed copy the URI is still returned, but the file has been deleted, so the
        // photoFile.exists() check in setAsWallpaper sees no file.
        return destinationUri;
    }

    /**
     * Reads the photo_files array on each call and prefixes the entry with the gallery asset
     * folder. position must be within the array, and an empty entry yields "".
     */
    private String getAssetPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery111918_photo_files);

        return photoFiles[position] != "" ? ("Gallery111918" + "/"
                + "gallery_619832_571259_111918" + "/"
                + photoFiles[position])
                : "";
    }

    private static String buildUniqueFileUri(String destinationPath,
            String baseName, String extension) {

        String fileName = baseName + extension;

        File file = new File(destinationPath, fileName);

        int index = 0;

        while (file.exists()) {

            index += 1;

            fileName = baseName + index + extension;

            file = new File(destinationPath, fileName);
        }

        return "file://" + destinationPath + File.separator + fileName;
    }

    /**
     * Copies in chunks of 8192 bytes. read returns -1 at the end, and only the c bytes actually
     * read are written, because the last chunk is usually short.
     */
    private static void copyStream(AssetFileDescriptor sourceFd,
            File destinationFile) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {

            byte[] buf = new byte[8192];

            bis = new BufferedInputStream(sourceFd.createInputStream());

            bos = new BufferedOutputStream(new FileOutputStream(destinationFile));

            int c;

            while ((c = bis.read(buf)) != -1) {
                bos.write(buf, 0, c);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Closing the output stream flushes its buffer, so bytes are only complete on disk
            // after this. A failure while closing is rethrown to the caller.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * The first branch copies the asset, finds or creates its MediaStore row and offers the
     * content URI to any app that accepts ACTION_ATTACH_DATA. If no app can take it, it uses
     * WallpaperSupport's fallback or sets the wallpaper directly. The else branch sets it directly
     * from the asset stream.
     */
    private void setAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                    || WallpaperSupport.useChooser()) {
                if (this.wallpaperEnabled) {
                    String assetPath = this.getAssetPath(position);
                    if (assetPath != "") {
                        Uri photoUri = this.copyAssetToPictures(position, this.wallpaperEnabled);
                        File photoFile = new File(photoUri.getPath());
                        String path = photoFile.getAbsolutePath();

                        // Looks up the copy by its absolute path in the DATA column, with the path
                        // bound to the single placeholder.
                        Cursor cursor = this.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{path},
                                null);

                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            // Builds the item URI by appending the row id, so id 42 gives
                            // EXTERNAL_CONTENT_URI followed by "/42".
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (photoFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, path);
                            uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (uri != null) {
                            final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");

                            final Intent choosePhotoApp = Intent.createChooser(intent, Gallery111918.this.getString(R.string.set_as_chooser_title));

                            // FLAG_ACTIVITY_NEW_TASK starts the chooser in a new task.
                            choosePhotoApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            this.getActivityTitleForAnalytics();

                            try {
                                startActivity(choosePhotoApp);
                            } catch (ActivityNotFoundException ex) {
                                if (WallpaperSupport.hasFallback()) {
                                    WallpaperSupport.showFallback(Gallery111918.this);
                                } else {
                                    try {
                                        if (assetPath != "") {
                                            try {
                                                // Set before setStream so that the receiver, when
                                                // the change broadcast arrives, knows this screen
                                                // caused it and shows the success toast.
                                                wallpaperPending = true;

                                                InputStream stream = getResources().getAssets().open(assetPath);

                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

                                                // The finally closes the asset stream whether
                                                // setStream succeeds or throws.
                                                try {
                                                    wallpaperManager.setStream(stream);
                                                } finally {
                                                    stream.close();
                                                }

                                                this.getActivityTitleForAnalytics();
                                            } catch (IOException e) {
                                                wallpaperPending = false;

                                                Toast.makeText(Gallery111918.this,
                                                        R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                    }
                                }
                            }
                        }
                    }

                }
            } else {
                // Used when neither the API level nor WallpaperSupport.useChooser() allows the
                // chooser. The asset is streamed straight into WallpaperManager with the same
                // pending-flag handling as the fallback above.
                String assetPath = this.getAssetPath(position);
                if (assetPath != "") {
                    try {
                        wallpaperPending = true;

                        InputStream stream = getResources().getAssets().open(
                                assetPath);

                        WallpaperManager wallpaperManager = WallpaperManager
                                .getInstance(this);

                        try {
                            wallpaperManager.setStream(stream);
                        } finally {
                            stream.close();
                        }

                        this.getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Clearing the flag on failure stops a later, unrelated wallpaper change
                        // from showing the success toast.
                        wallpaperPending = false;

                        Toast.makeText(Gallery111918.this,
                                R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

}
