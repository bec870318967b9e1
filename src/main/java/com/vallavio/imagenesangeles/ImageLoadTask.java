package com.vallavio.imagenesangeles;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset image off the main thread and puts it in BitmapCache. The image view gets it
 * only while its tag still names this file, since a recycled view may wait for another one.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

    private final ImageView imageView;

    private final String file;

    public ImageLoadTask(ImageView imageView, String file) {
        this.imageView = imageView;
        this.file = file;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        Resources resources = this.imageView.getResources();
        try {
            InputStream stream = resources.getAssets().open(this.file);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap == null) {
                    return null;
                }
                BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
                BitmapCache.getInstance(this.imageView.getContext()).putBitmap(this.file, bitmapDrawable);
                return bitmapDrawable;
            } finally {
                stream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable bitmapDrawable) {
        if (bitmapDrawable != null && this.file.equals(this.imageView.getTag())) {
            this.imageView.setImageDrawable(bitmapDrawable);
            this.imageView.setTag(null);
        }
    }
}
