/*
 * Html.ImageGetter for mood icons read from the cache entry named "mood_" plus the img source,
 * loaded through CommonUtil.loadBitmapFile. Each icon is drawn at 36 dp divided by 5 - iZoom, so
 * the default zoom of 3 gives 18 dp, which is 36 px on a density 2.0 screen. If loading fails, it
 * returns null.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

@SuppressWarnings("deprecation")
public class moodGetter implements Html.ImageGetter {

    private Context mContext;
    private int iZoom = 3;

    public moodGetter(Context c) {
        mContext = c;
    }

    public void setFontSize(int zoom) {
        iZoom = zoom;
    }

    @Override
    public Drawable getDrawable(String source) {
        Bitmap bitmap;
        Drawable d;

        try {
            bitmap = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(mContext, "mood_" + source), 32, 32);
            d = new BitmapDrawable(mContext.getResources(), bitmap);
            d.setBounds(0, 0,
                    (int) ((36 * mContext.getResources().getDisplayMetrics().density) / (5 - iZoom)),
                    (int) ((36 * mContext.getResources().getDisplayMetrics().density) / (5 - iZoom)));

        } catch (Exception e) {
            d = null;
        }
        return d;
    }
};
