/*
 * The full-photo screen. AndromoActivity.onCreate first sets the photo layout and the action bar,
 * and shows Up when a parent class from activity_000_classes loads. This class's onCreate then
 * builds the asset path from the position extra and asks BitmapCache for the drawable. On a cache
 * hit the photo shows at once. On a miss, an ImageLoadTask decodes the photo and sets it later,
 * but only if the view's tag still names that file.
 */
package com.vallavio.imagenesangeles;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the full photo at the "index_position" extra that the gallery passes.
 */
public class Gallery111918_Content extends AndromoActivity {

    /**
     * One checker serves every instance; it keeps no state between calls.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery111918_Content_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Content";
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
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery111918_Content_activity_title);

        // A missing extra falls back to 0, the first photo; a position at or past the array's
        // length throws ArrayIndexOutOfBoundsException on the next line.
        int position = getIntent().getIntExtra("index_position", 0);
        String file = "Gallery111918/gallery_619832_571259_111918" + "/"
                + getResources().getStringArray(R.array.Gallery111918_photo_files)[position];

        // Loaded as the gallery loads its thumbnails: the tag names the file the view waits for.
        ImageView photo = findViewById(R.id.photo);
        photo.setTag(file);

        BitmapDrawable bitmapDrawable = BitmapCache.getInstance(this).getBitmap(
                file, new ImageLoadTask(photo, file));

        if (bitmapDrawable != null) {
            photo.setImageDrawable(bitmapDrawable);
            // Cleared as ImageLoadTask clears it after setting an image, so the view no longer
            // waits for any file.
            photo.setTag(null);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content_main);
    }
}
