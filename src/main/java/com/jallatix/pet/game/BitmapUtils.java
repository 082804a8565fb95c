/*
 * Decodes an image from the app's assets folder into an ARGB_8888 bitmap, or returns null if the
 * asset cannot be opened or read.
 */
package com.jallatix.pet.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getName();

    public static Bitmap loadAsset(Context context, String filename) {
        AssetManager assetManager = context.getResources().getAssets();
        Bitmap bitmap = null;
        try {
            InputStream istr = assetManager.open(filename);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The result can also be null here if the stream holds no decodable image, and callers
            // receive it unchanged.
            bitmap = BitmapFactory.decodeStream(istr, null, options);
            istr.close();
        } catch (IOException e) {
            Log.e(TAG, "Error loading asset", e);
        }
        return bitmap;
    }
}
