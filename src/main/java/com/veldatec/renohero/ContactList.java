/*
 * Holds one contact's profile fields and, once loaded, an avatar Bitmap. tryToLoadAvator acts only
 * on avatar names starting with "http". If the cache already has the file it decodes it on the
 * calling thread; otherwise it starts a thread running loadBitmap, which downloads the file,
 * writes it to the cache, decodes it and sets bAvatorLoaded. The adapter checks bAvatorLoaded and
 * avatorBitmap to choose between this image and a placeholder.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactList {
    public String userName = "";
    public String userID = "";
    public String country = "";
    public String userStatus = "";
    public String displayName = "";
    public String userBrief = "";
    public String coName = "";
    public String jobTitle = "";
    public String userInterests = "";
    public String userProfession = "";
    public int userGender = -1;
    public int userAgeRange = -1;
    public String avatorName = "";
    public int contactType = 0;
    public boolean bInContactList = false;
    public boolean bInFilter = false;
    public double Latitude = 0;
    public double Longitude = 0;
    /**
     * Written by the download thread only after avatorBitmap is assigned; readers check it
     * together with avatorBitmap being non-null.
     */
    public boolean bAvatorLoaded = false;
    public boolean bPending = false;
    public Bitmap avatorBitmap = null;
    private Context mContext = null;
    public boolean bSelected = false;

    public ContactList( Context context)
    {
        mContext = context;
    }

    public void tryToLoadAvator()
    {
        if ( (avatorName != null) && (avatorName.length() > 0 )) {
            String cacheFileName = "";
            if ( avatorName.startsWith("http")) {
                cacheFileName = cacheTools.getCachedFileName(avatorName);
                if (cacheTools.fileExist(mContext, cacheFileName) == true) {
                    try {
                        // A decoding failure is swallowed, which leaves bAvatorLoaded false so the
                        // placeholder keeps showing.
                        avatorBitmap = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(mContext, cacheFileName), 80, 80);
                        bAvatorLoaded = true;
                    } catch (Exception e) {
                    }
                } else {
                    Thread thd = new Thread( new loadBitmap());
                    thd.start();
                }
            }
        }
    }

    /**
     * Runs on its own thread; a null stream or any exception leaves both avatar fields unchanged.
     */
    public class loadBitmap implements Runnable
    {
        public void run() {
            try
            {
                // The cache name is derived from the avatar name, so a later tryToLoadAvator for
                // the same name finds the file this writes.
                String cacheFileName = cacheTools.getCachedFileName(avatorName);
                String url = "https://api.example/" + avatorName;
                if (avatorName.startsWith("http"))
                    url = avatorName;

                List<String> params = new ArrayList<String>();
                InputStream is = CommonUtil.doPostInputStream(mContext, url, params);
                if ( is != null) {
                    cacheTools.writeFromStream( mContext, is, cacheFileName );
                    avatorBitmap = CommonUtil.loadBitmapFile(cacheTools.getCacheAbsFileName(mContext, cacheFileName), 80, 80);
                    bAvatorLoaded = true;
                }
            }
            catch( Exception e)
            {};
        }
    }
}
