/*
 * Lets the user edit their status text with an emoji grid. Stored text has emoji text turned into
 * icons and is parsed from HTML into the field. On confirm, the field is turned back into HTML
 * with icons converted to emoji text. That string is posted on a background thread, saved as the
 * current status and appended to a numbered list of saved statuses. Tapping the field or pressing
 * back closes the grid before anything else.
 */
package com.veldatec.renohero;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;

public class StatusEditActivity extends BaseActivity {

    private SharedPreferences pref=null;
    private EditText edStatus=null;

    private View.OnClickListener buttonClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.emoji_button:
                    CommonUtil.hideKeyboard(thisActivity);
                    // The keyboard is hidden first so it and the emoji grid are not open together;
                    // a second tap hides the grid.
                    if(findViewById(R.id.emoji_grid).getVisibility()==View.GONE) {
                        findViewById(R.id.emoji_grid).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.emoji_grid).setVisibility(View.GONE);
                    }
                    break;
                case R.id.confirm_button:
                    // An empty field saves and posts nothing, but still closes the screen through
                    // the fall-through.
                    if(edStatus.getText().length()>0) {
                        showBusyCover();
                        // Html.toHtml keeps the field's spans, and the conversion stores emoji as
                        // text instead of icons.
                        String s = CommonUtil.fromEmojiIconToEmojiText(Html.toHtml(edStatus.getText()));

                        // The post runs on its own thread and nothing waits for it; the screen
                        // finishes right after, whatever the post's outcome.
                        new Thread(new UpdateUserStatus(thisActivity, pref.getString("UserID", ""), pref.getString("loginSession", ""), s)).start();

                        SharedPreferences.Editor ed = pref.edit();
                        ed.putString("UserStatus", s);
                        // kept in the saved list that ChangeStatusActivity offers
                        int n = pref.getInt("MaxStoredStatus", 0);
                        // n is the count saved so far, so keys run StoredStatus_0, StoredStatus_1
                        // and on. After two saves, MaxStoredStatus is 2, and the same text saved
                        // twice is stored twice.
                        ed.putString("StoredStatus_" + n, s);
                        ed.putInt("MaxStoredStatus", n + 1);
                        // Committed before finish(), so the next screen reads the new status.
                        ed.commit();
                    }
                    // falls through to close the screen
                case R.id.cancel_button:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_status);
        baseSetup();
        setupHeaderToolBar(false,false,false);

        pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        edStatus=(EditText)findViewById(R.id.user_status);
        // Reverses the confirm step: emoji text becomes icons, then the HTML is parsed into spans.
        edStatus.setText(Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(pref.getString("UserStatus", "")), new emojiGetter(thisActivity), null));
        edStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.emoji_grid).setVisibility(View.GONE);
            }
        });

        int[] ids={R.id.emoji_button,R.id.confirm_button,R.id.cancel_button};
        assignOnClick(findViewById(android.R.id.content), ids, buttonClick);
        setupEmojiKeyboard(R.id.emoji_grid,R.id.user_status);

    }
    @Override
    public void onBackPressed() {
        // Back closes an open emoji grid first and leaves the screen only when the grid is hidden.
        if(findViewById(R.id.emoji_grid).getVisibility()==View.VISIBLE) {
            findViewById(R.id.emoji_grid).setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

}
