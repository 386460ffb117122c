/*
 * Html.ImageGetter that maps an img source name to a drawable. photo, mic and video get fixed
 * icons, other names go through CommonUtil.convertEmojiResID, and id 0 falls back to a generic
 * emoji icon. The size is the intrinsic size divided by 5 - iZoom, first multiplied by half the
 * scaled density once setFontSize has been called. For example, a 60 px icon at the default zoom 2
 * is drawn at 20 px; after setFontSize(3) on a screen with scaled density 3.0 it is 60*1.5/2 = 45
 * px.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;

@SuppressWarnings("deprecation")
public class emojiGetter implements Html.ImageGetter {

    private Context mContext;
    private int iZoom = 2;
    private boolean bHaveSetZoom = false;

    public emojiGetter(Context c) {
        mContext = c;
    }

    public void setFontSize(int zoom) {
        bHaveSetZoom = true;
        iZoom = zoom;
    }

    @Override
    public Drawable getDrawable(String source) {
        int id;
        Drawable d;

        if (source.equalsIgnoreCase("photo")) {
            id = R.drawable.photo_gallery;
        } else if (source.equalsIgnoreCase("mic")) {
            id = R.drawable.mic_new;
        } else if (source.equalsIgnoreCase("video")) {
            id = R.drawable.video;
        } else {
            id = CommonUtil.convertEmojiResID(mContext, source);
        }

        if (id == 0) {
            id = R.drawable.emoji;
        }
        // Context.getDrawable exists only from Lollipop on, so older versions use the Resources
        // method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            d = mContext.getDrawable(id);
        } else {
            d = mContext.getResources().getDrawable(id);
        }
        d.setBounds(0, 0,
                (int) ((d.getIntrinsicWidth() * (bHaveSetZoom ? mContext.getResources().getDisplayMetrics().scaledDensity/2 : 1)) / (5 - iZoom)),
                (int) ((d.getIntrinsicHeight() * (bHaveSetZoom ? mContext.getResources().getDisplayMetrics().scaledDensity/2 : 1)) / (5 - iZoom)));
        return d;
    }
};
