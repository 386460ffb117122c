/*
 * Downloads one resource with an empty parameter list through CommonUtil.doPostInputStream and
 * writes the stream to the cache under tagName. A null stream or any exception writes nothing.
 */
package com.veldatec.renohero;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadUserAvator implements Runnable {
    private Context mContext;
    private String downloadURL;
    private String tagName;

    public DownloadUserAvator( Context c, String url) {
        mContext = c;
        downloadURL = url;
        // Without a tag, every download is written under the cache name "avator".
        tagName = "avator";
    }
    public DownloadUserAvator( Context c, String url, String tag) {
        mContext = c;
        downloadURL = url;
        tagName = tag;
    }

    public void run() {
        try {
            List<String> params = new ArrayList<String>();
            InputStream is = CommonUtil.doPostInputStream(mContext, downloadURL, params);
            if (is != null) {
                cacheTools.writeFromStream( mContext, is, tagName);
            }
        }
        catch( Exception e)
        {};
    }
}
