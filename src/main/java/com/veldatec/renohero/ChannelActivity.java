/*
 * Shows four fixed channel panels, each with a category title and one article's banner, title and
 * content. onCreate starts two threads at once. One decodes cached JSON from channel.cache; the
 * other fetches the latest list from the server, writes it to that cache and decodes it. Each
 * decode stores the array in the shared channelList field and posts setChannels to the UI thread,
 * which blanks every panel and then fills those with a matching cat_id. Tapping a panel opens
 * InspireActivity with that panel's category number.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelActivity extends BaseActivity {
    private SharedPreferences pref = null;
    /**
     * Written by the decode threads and read by setChannels on the UI thread; the cache decode and
     * the network decode may both set it.
     */
    private JSONArray channelList=null;
    /**
     * The order maps cat_id 1 to 4 onto indexes 0 to 3: shopping 1, beauty 2, dining 3, sports 4.
     */
    private int[] channel_ids={
            R.id.shopping_channel,
            R.id.beauty_channel,
            R.id.dining_channel,
            R.id.sports_channel
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);
        baseSetup();

        // setup tool bar
        setupHeaderToolBar(true,true,true);

        // setup tab bar
        setupTabBar();

        // get global preference
        pref=getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);

        //start
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // set default channel name
                for (int i=0; i<channel_ids.length; i++) {
                    // Default titles follow the same index order as channel_ids.
                    String s="";
                    switch (i) {
                        case 0:s="Shopping";break;
                        case 1:s="Beauty";break;
                        case 2:s="Dining";break;
                        case 3:s="Sports";break;
                    }
                    ((TextView)findViewById(channel_ids[i]).findViewById(R.id.category_title)).setText(s);

                    // set read-more as underlined text
                    ((TextView)findViewById(channel_ids[i]).findViewById(R.id.article_more_label)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                }

                // load cache channel list
                new Thread(new loadCacheChannel()).start();

                // load latest
                new Thread(new getChannelList()).start();

                // assign on click for channel
                assignOnClick(findViewById(android.R.id.content), channel_ids, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(thisActivity, InspireActivity.class);
                        // These category numbers match the cat_id mapping that setChannels uses.
                        switch (v.getId()) {
                            case R.id.shopping_channel:i.putExtra("cat",1);break;
                            case R.id.dining_channel:i.putExtra("cat",3);break;
                            case R.id.beauty_channel:i.putExtra("cat",2);break;
                            case R.id.sports_channel:i.putExtra("cat",4);break;
                        }
                        startActivityWithBusyView(i);
                    }
                });

            }
        });
    }

    /**
     * Fetches the latest channel list, retrying until an attempt completes without an exception.
     */
    private class getChannelList implements Runnable {
        @Override
        public void run() {
            boolean bLoaded=false;
            // An empty reply still counts as loaded and ends the loop without touching the cache;
            // an exception leads to another try after one second, with no limit on attempts.
            while (!bLoaded) {
                try {
                    String cfn=cacheTools.getCachedFileName("channel.cache");
                    String URL = "https://api.example//channel/latest/";
                    String result=doPost(URL);
                    Log.v("HERE","Channel="+result);
                    if (result.length()>0) {
                        // The cache is written before decoding, so the next loadCacheChannel reads
                        // this reply.
                        cacheTools.writeFile(thisActivity,result,cfn);
                        new Thread(new decodeChannelArticle(result)).start();
                    }
                    bLoaded=true;
                }
                catch (Exception e) { }
                if (!bLoaded) {
                    try { Thread.sleep(1000); } catch (Exception e) { }
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The busy cover is hidden once the loop has ended, even if the reply was
                    // empty.
                    hideBusyCover();
                }
            });
        }
    }

    /**
     * Parses one JSON reply, from the cache or the network, and hands the categories to
     * setChannels.
     */
    private class decodeChannelArticle implements Runnable {
        private String jsonstr="";

        public decodeChannelArticle(String s) {
            jsonstr=s;
        }

        @Override
        public void run() {
            try {
                JSONObject obj = new JSONObject(jsonstr);
                // channelList is cleared first; if the status is not success, it stays null and
                // setChannels is not posted.
                channelList = null;

                String status = obj.getString("status");
                if (status.equalsIgnoreCase("success")) {
                    channelList = obj.getJSONArray("categories");
                    runOnUiThread(new setChannels());
                }
            } catch (Exception e) {}
        }
    }

    private class setChannels implements Runnable {
        /**
         * With a null object all four strings stay empty, so the panel text is blanked and no
         * image load starts.
         */
        private void setChannelValues(int viewId, JSONObject o) {
            String banner="";
            String cat_banner="";
            String title="";
            String content="";

            if (o!=null) {
                try {
                    cat_banner=o.getString("cat_banner");
                    banner=o.getString("banner");
                    // A JSON null read with getString comes back as the text "null", which is
                    // treated as empty for banner, title and content.
                    if (banner.equalsIgnoreCase("null"))
                        banner="";
                    title=o.getString("title");
                    if (title.equalsIgnoreCase("null"))
                        title="";
                    content=o.getString("content");
                    if (content.equalsIgnoreCase("null"))
                        content="";
                } catch (Exception e) {}
            }

            View base=findViewById(viewId);
            ImageView iv=(ImageView)base.findViewById(R.id.article_banner);
            // An article banner takes priority over the category banner. Example: banner "a.jpg"
            // loads /upload/articles/a.jpg even when cat_banner is set.
            if (banner.length()>0) {
                new Thread(new setImageInThread(iv, "/upload/articles/" + banner)).start();
            }
            else if (cat_banner.length()>0) {
                new Thread(new setImageInThread(iv, "/upload/banners/" + cat_banner)).start();
            }

            ((TextView) base.findViewById(R.id.article_title)).setText(title);
            ((TextView) base.findViewById(R.id.article_content)).setText(Html.fromHtml(content));
        }

        @Override
        public void run() {
            // empty channel first
            for (int i=0; i<channel_ids.length; i++) {
                setChannelValues(channel_ids[i],null);
            }

            // parse channel
            try {
                // If channelList is null, the exception is caught and logged, and the panels stay
                // blank.
                for (int i = 0; i < channelList.length(); i++) {
                    JSONObject o = channelList.getJSONObject(i);
                    int id = o.getInt("cat_id");
                    // A cat_id outside 1 to 4 is skipped; a later entry with the same cat_id
                    // overwrites an earlier one.
                    if (id > 0 && id <= 4) {
                        setChannelValues(channel_ids[id - 1], o);
                    }
                }
            }
            catch (Exception e) {
                Log.v("HERE","set channel error, "+e.toString());
            }
        }
    }

    /**
     * Decodes the cached reply, if any, so the panels can show content before the network fetch
     * finishes.
     */
    private class loadCacheChannel implements Runnable {
        @Override
        public void run() {
            String cfn = cacheTools.getCachedFileName("channel.cache");
            if (cacheTools.fileExist(thisActivity, cfn)) {
                try {
                    String text = cacheTools.readFile(thisActivity, cfn);
                    // An empty cache file is ignored, and read errors are dropped.
                    if (text.length() > 0) {
                        new Thread(new decodeChannelArticle(text)).start();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
