/*
 * Runnable that posts the user id, login session and status text to the server's status endpoint
 * through CommonUtil.doPost. Any exception from the post is caught and dropped.
 */
package com.veldatec.renohero;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UpdateUserStatus implements Runnable {
    private String tStatus = "";
    private String tSession = "";
    private String userID = "";
    private Context mContext;

    /**
     * Arguments are context, user id, session, then status; StatusEditActivity passes them in that
     * order.
     */
    public UpdateUserStatus(Context c, String id, String ss, String s) {
        userID = id;
        tStatus = s;
        tSession = ss;
        mContext = c;

    }

    @Override
    public void run() {
        try {
            String url = "https://app-server.example//user/update_status/";
            List<String> p = new ArrayList<>();
            p.add("id=" + userID);
            p.add("session=" + tSession);
            p.add("status=" + tStatus);
            CommonUtil.doPost(mContext, url, p);
        } catch (Exception e) {
        }
    }
}
