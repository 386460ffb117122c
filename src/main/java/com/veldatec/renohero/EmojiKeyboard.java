/*
 * Emoji picker wired into an existing activity layout. It has five grid pages inside a horizontal
 * scroll view, switched by tab icons, plus a backspace key that acts on a given EditText. The
 * constructor starts a background thread that turns five code-point tables into strings and builds
 * one adapter per page. That thread then posts two tasks to the UI thread: the grid setup first,
 * then the tab and backspace wiring. Tapping a cell inserts the emoji at the cursor as HTML parsed
 * with the emojiGetter. Each cell shows a scaled bitmap, and the bitmap of a reused cell is
 * recycled on its own thread.
 */
package com.veldatec.renohero;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EmojiKeyboard {	
    /**
     * Target field: clicked emojis are inserted at its selection start, and the backspace key
     * sends DEL to it.
     */
    private EditText edControl;
	private View mainView;	
	private Activity thatActivity;
	/**
	 * Passed as the image getter when a clicked emoji's HTML is parsed into spans; setFontSize
	 * forwards to it.
	 */
	private emojiGetter eg;
	private LayoutInflater mInflater;
	
	/**
	 * Written by the loading thread before the adapters are created, then read by them; each list
	 * backs one grid page.
	 */
	private List<String> emoji1 = new ArrayList<String>();
	private List<String> emoji2 = new ArrayList<String>();
	private List<String> emoji3 = new ArrayList<String>();
	private List<String> emoji4 = new ArrayList<String>();
	private List<String> emoji5 = new ArrayList<String>();
	
	private ArrayAdapter<String> adp1;
	private ArrayAdapter<String> adp2;
	private ArrayAdapter<String> adp3;
	private ArrayAdapter<String> adp4;
	private ArrayAdapter<String> adp5;
	
	/**
	 * Passed as both width and height bounds when a cell's bitmap is loaded.
	 */
	private int maxWidth = 32;
	
/**
 * kbid names the keyboard container and edid the EditText; both are looked up in the activity, so
 * its content view must already be set. Returns at once, while lists and adapters are built off
 * the UI thread.
 */
public EmojiKeyboard(Activity that,int kbid,int edid) {
		thatActivity = that;
		// use smaller icons on devices with a low heap limit
		if (Runtime.getRuntime().maxMemory()<=67108864) maxWidth = 16;
		eg = new emojiGetter(thatActivity);
		mainView = that.findViewById(kbid);
        
        edControl = (EditText)that.findViewById(edid);
		mInflater = LayoutInflater.from(thatActivity);
		
		HorizontalScrollView hsv;
		hsv = (HorizontalScrollView)thatActivity.findViewById(R.id.emoji_hscroll);
		// block manual scrolling; pages are switched through the tabs
		hsv.setOnTouchListener(new OnTouchListener() {
    			@Override
    			public boolean onTouch(View arg0, MotionEvent arg1) {
    				// Returning true consumes every touch, so the scroll view moves only through
    				// smoothScrollTo in changeTab.
    				return true;
    			}
    		});
		
		// Marks tab1 as selected and attaches the tab and backspace listeners. The loading thread
		// posts it to the UI thread at its end, so those keys do nothing until the lists are built.
		final Runnable changetabicon = new Runnable() {
			@Override
			public void run() {
				((ImageView)mainView.findViewById(R.id.tab1)).setBackgroundColor(Color.LTGRAY);
				int[] ids = {R.id.tab1,R.id.tab2,R.id.tab3,R.id.tab4,R.id.tab5,R.id.backspace_key};
				setButtonClick(ids,buttonClick);
			}
		};
		
		// The lists and adapters are built here so the UI thread is not blocked; views are touched
		// only inside the runnables posted below.
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				convertEmojiList(emoji1,e1);
				convertEmojiList(emoji2,e2);
				convertEmojiList(emoji3,e3);
				convertEmojiList(emoji4,e4);
				convertEmojiList(emoji5,e5);
				// The pages do not follow list order: page 1 shows emoji3 (table e3), page 2 shows
				// emoji1 (e1), page 3 shows emoji2 (e2), and pages 4 and 5 show emoji4 and emoji5.
				adp1 = new ArrayAdapter<String>(thatActivity, android.R.layout.simple_list_item_1 , emoji3)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						return setEmojiKey(position , convertView , parent , getItem(position));
					}
				};
				adp2 = new ArrayAdapter<String>(thatActivity, android.R.layout.simple_list_item_1 , emoji1)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						return setEmojiKey(position , convertView , parent , getItem(position));
					}
				};
				adp3 = new ArrayAdapter<String>(thatActivity, android.R.layout.simple_list_item_1 , emoji2)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						return setEmojiKey(position , convertView , parent , getItem(position));
					}
				};
				adp4 = new ArrayAdapter<String>(thatActivity, android.R.layout.simple_list_item_1 , emoji4)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						return setEmojiKey(position , convertView , parent , getItem(position));
					}
				};
				adp5 = new ArrayAdapter<String>(thatActivity, android.R.layout.simple_list_item_1 , emoji5)
				{
					@Override
					public View getView(int position, View convertView, ViewGroup parent)
					{
						return setEmojiKey(position , convertView , parent , getItem(position));
					}
				};
				// Posts from a non-UI thread are queued in order, so this setup runs before
				// changetabicon and the tabs are only wired once the grids have adapters.
				thatActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						Display display = thatActivity.getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
						display.getMetrics(metrics);

						// Each grid is set to the full screen width, so each page fills the screen
						// and page i begins at i times that width in the scroll view, the offset
						// changeTab scrolls to.
						int w = metrics.widthPixels;

						mainView.findViewById(R.id.emoji_list_1).setLayoutParams(new LinearLayout.LayoutParams(w , LayoutParams.WRAP_CONTENT));
						mainView.findViewById(R.id.emoji_list_2).setLayoutParams(new LinearLayout.LayoutParams(w , LayoutParams.WRAP_CONTENT));
						mainView.findViewById(R.id.emoji_list_3).setLayoutParams(new LinearLayout.LayoutParams(w , LayoutParams.WRAP_CONTENT));
						mainView.findViewById(R.id.emoji_list_4).setLayoutParams(new LinearLayout.LayoutParams(w , LayoutParams.WRAP_CONTENT));
						mainView.findViewById(R.id.emoji_list_5).setLayoutParams(new LinearLayout.LayoutParams(w , LayoutParams.WRAP_CONTENT));

						((GridView)mainView.findViewById(R.id.emoji_list_1)).setAdapter(adp1);
						((GridView)mainView.findViewById(R.id.emoji_list_1)).setOnItemClickListener(emojiclick);

						((GridView)mainView.findViewById(R.id.emoji_list_2)).setAdapter(adp2);
						((GridView)mainView.findViewById(R.id.emoji_list_2)).setOnItemClickListener(emojiclick);

						((GridView)mainView.findViewById(R.id.emoji_list_3)).setAdapter(adp3);
						((GridView)mainView.findViewById(R.id.emoji_list_3)).setOnItemClickListener(emojiclick);

						((GridView)mainView.findViewById(R.id.emoji_list_4)).setAdapter(adp4);
						((GridView)mainView.findViewById(R.id.emoji_list_4)).setOnItemClickListener(emojiclick);

						((GridView)mainView.findViewById(R.id.emoji_list_5)).setAdapter(adp5);
						((GridView)mainView.findViewById(R.id.emoji_list_5)).setOnItemClickListener(emojiclick);
					}
				});


				thatActivity.runOnUiThread(changetabicon);
			}
		}).start();
}

/**
 * Forwarded to the image getter, so it affects emojis inserted after the call.
 */
public void setFontSize(int fontsize) {
	eg.setFontSize(fontsize);
}

private OnClickListener buttonClick = new OnClickListener()
{
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.tab1:
		case R.id.tab2:
		case R.id.tab3:
		case R.id.tab4:
		case R.id.tab5:

			changeTab(v.getId());

			break;
		case R.id.backspace_key:
			// Only runs when the cursor is past position 0; a single key-down DEL is dispatched,
			// which the EditText handles like a hardware delete before the cursor.
			if (edControl.getSelectionStart()>0)
			{
			    edControl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
			}
			break;
		}
	}
};

/**
 * Every id must exist inside mainView, or findViewById returns null and the call throws.
 */
private void setButtonClick(int[] ids,OnClickListener c)
{
	for (int i=0;i<ids.length;i++)
		mainView.findViewById(ids[i]).setOnClickListener(c);
}
/**
 * Scrolls to the page of the tapped tab and highlights that tab, setting every other tab to white.
 */
private void changeTab(int id)
{
	int[] ids = {R.id.tab1,R.id.tab2,R.id.tab3,R.id.tab4,R.id.tab5};
	for (int i = 0;i<ids.length;i++)
	{
		if (ids[i] == id)
		{
			// All pages share one width, so the first grid's width serves for every offset; for
			// example, tab3 gives i = 2, and with w = 1080 the scroll goes to x = 2160.
			int w = mainView.findViewById(R.id.emoji_list_1).getWidth();
			((HorizontalScrollView)mainView.findViewById(R.id.emoji_hscroll)).smoothScrollTo(i*w, 0);
			((ImageView)mainView.findViewById(ids[i])).setBackgroundColor(Color.LTGRAY);
		}
		else
		{
			((ImageView)mainView.findViewById(ids[i])).setBackgroundColor(Color.WHITE);
		}
	}

}
private OnItemClickListener emojiclick = new OnItemClickListener()
{
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The emoji string is read back from the cell's text view, which setEmojiKey filled with
		// the list entry.
		String s = ((TextView)view.findViewById(R.id.emoji_text)).getText().toString();
		// The string is turned into HTML and parsed with the emojiGetter into an image span, which
		// is inserted at the selection start; any selected text stays in place.
		edControl.getText().insert(edControl.getSelectionStart(), Html.fromHtml(CommonUtil.fromEmojiTextToEmojiIcon(s), eg, null));
	}
};

/**
 * Builds or reuses one grid cell. The first code point of tcode, written in lowercase hex, selects
 * the drawable resource; for example, 128516 gives "1f604" and 9925 gives "26c5".
 */
private View setEmojiKey(int position, View convertView, ViewGroup parent, String tcode)
{
	if (convertView == null)
	{
		convertView = mInflater.inflate(R.layout.emoji_key , null);
	}
	int resid = CommonUtil.convertEmojiResID(thatActivity, Integer.toHexString(tcode.codePointAt(0)));
	ImageView iv = (ImageView)convertView.findViewById(R.id.emoji_text_icon);
	// recycle the bitmap of a reused view before loading the new one
	try
	{
		// If the reused cell has no drawable or a drawable that is not a BitmapDrawable, the null
		// or cast failure is caught and skipped, so a fresh cell goes straight to loading.
		Bitmap b = ((BitmapDrawable)iv.getDrawable()).getBitmap();
		// The recycle runs on a separate thread; the view is given a new bitmap or a null drawable
		// just below, so it never keeps drawing the old one.
		if (b != null) new Thread(new recycleBitmap(b)).start();
	}catch (Exception ex){}
	Bitmap b = CommonUtil.loadBitmapResource(thatActivity.getResources(),resid, maxWidth,maxWidth);
	if (b != null) iv.setImageBitmap(b);
	else iv.setImageDrawable(null); // the old bitmap is being recycled
	TextView tv = (TextView)convertView.findViewById(R.id.emoji_text);
	// The cell keeps the emoji text itself, and emojiclick reads it back on tap.
	tv.setText(tcode);
	return convertView;
}
private void convertEmojiList(List<String> elist ,int[] list)
{
	// Clearing first means a repeated call rebuilds the list rather than appending a second copy.
	elist.clear();
	for (int i=0;i<list.length;i++)
	{
		elist.add(CommonUtil.emojiCharacter(list[i]));
	}
}

/**
 * Holds one bitmap, recycles it once when run, and drops the reference afterwards.
 */
private class recycleBitmap implements Runnable
{
	Bitmap tBitmap = null;

	public recycleBitmap(Bitmap b)
	{
		tBitmap = b;
	}

	@Override
	public void run() {
		if (tBitmap != null) tBitmap.recycle();
		tBitmap = null;
	}
}

/**
 * Code-point tables, one grid cell per entry in order; values below 65536, such as 9925, still
 * convert through emojiCharacter, and a repeated value shows as a repeated cell. Table e1 is shown
 * on page 2.
 */
private int[] e1 = {128054,128058,128049,128045,128057,128048,128056,128047,128040,128059,128055,128061
		,128046,128023,128053,128018,128052,128017,128024,128060,128039,128038,128036,128037,128035
		,128020,128013,128034,128027,128029,128028,128030,128012,128025,128026,128032,128031,128044
		,128051,128011,128004,128015,128000,128003,128005,128007,128009,128014,128016,128019,128021
		,128022,128001,128002,128050,128033,128010,128043,128042,128006,128008,128041,128062,128144
		,127800,127799,127808,127801,127803,127802,127809,127811,127810,127807,127806,127812,127797
		,127796,127794,127795,127792,127793,127804,127760,127774,127773,127770,127761,127762,127763
		,127764,127765,127766,127767,127768,127772,127771,127769,127757,127758,127759,127755,127756
		,127776,9925,10052,127744,127745,127752,127754};

/**
 * Shown on page 3 through emoji2 and adp3.
 */
private int[] e2 = {127885,128157,127886,127890,127891,127887,127878,127879,127888,127889,127875,128123
		,127876,127873,127883,127881,127882,127880,127884,128302,127909,128247,128249,128252,128191
		,128192,128189,128190,128187,128241,128222,128223,128224,128225,128250,128251,128264,128265
		,128266,128263,128276,128277,128226,128227,9203,8987,9200,8986,128275,128274,128271,128272
		,128273,128270,128161,128294,128262,128261,128268,128267,128269,128705,128703,128701,128295
		,128297,128296,128682,128684,128163,128299,128298,128138,128137,128176,128180,128181,128183
		,128182,128179,128184,128242,128231,128229,128228,9993,128233,128232,128239,128235,128234
		,128236,128237,128238,128230,128221,128196,128195,128209,128202,128200,128201,128220,128203
		,128197,128198,128199,128193,128194,128204,128206,10002,9999,128207,128208,128213,128215,128216
		,128217,128211,128212,128210,128218,128214,128278,128219,128300,128301,128240,127912,127916
		,127908,127911,127932,127925,127926,127929,127931,127930,127927,127928,128126,127918,127183
		,127924,126980,127922,127919,127944,127936,127934,127921,127945,127923,127937,127942,127935
		,127938,127907,127861,127862,127868,127866,127867,127864,127865,127863,127860,127829,127828
		,127839,127831,127830,127837,127835,127844,127857,127843,127845,127833,127832,127834,127836
		,127858,127842,127841,127859,127838,127849,127854,127846,127848,127847,127874,127856,127850
		,127851,127852,127853,127855,127822,127823,127818,127819,127826,127815,127817,127827,127825
		,127816,127820,127824,127821,127840,127814,127813,127805};

/**
 * Shown on page 1 through emoji3 and adp1, the page highlighted at start.
 */
private int[] e3 = {128516,128515,128512,128522,128521,128525,128536,128538,128535,128537,128540,128541
		,128539,128563,128513,128532,128524,128530,128542,128547,128546,128514,128557,128554,128549
		,128560,128517,128531,128553,128555,128552,128561,128544,128545,128548,128534,128518,128523
		,128567,128526,128564,128565,128562,128543,128550,128551,128520,128127,128558,128556,128528
		,128533,128559,128566,128519,128527,128529,128568,128571,128573,128572,128576,128575,128569
		,128574,128588,128079,128079,128075,128077,128078,128074,9994,9996,128076,9995,128080,128170
		,128591,9757,128071,128071,128072,128073,128406,128133,128121,128122,128584,128585,128586
		,128128,128125,128169,128293,127775,128171,128165,128162,128166,128167,128164,128168,128064
		,128069,128068,128107,128106,128067,128066,128118,128102,128104,128116,128103,128105,128117
		,128112,128113,128114,128115,128119,128120,128129,128130,128131,128134,128135,128581,128582
		,128587,128589,128590,128583,128110,128124,127877,128692,128693,128694,128704,128108,128109
		,128143,128145,128111,127913,128081,128082,128095,128094,128097,128096,128098,128085,128084
		,128090,128087,127933,128086,128088,128089,128188,128092,128093,128091,128083,127872,127746
		,128132,128155,128153,128156,128154,128148,128151,128147,128149,128150,128158,128152,128140
		,128139,128141,128142,128100,128101,128172,128099,128173};

/**
 * Shown on page 4 through emoji4 and adp4.
 */
private int[] e4 = {127968,127969,127979,127970,127971,127973,127974,127978,127977,127976,128146,127980
		,127972,127751,127750,127983,127984,127981,128508,128510,128507,127748,127749,127747,128509
		,127753,127904,127905,127906,128674,128676,9875,128640,128186,128641,128642,128650,128649
		,128670,128646,128644,128645,128648,128647,128669,128651,128643,128654,128652,128653,128665
		,128664,128663,128661,128662,128667,128666,128680,128659,128660,128658,128657,128656,128690
		,128673,128671,128672,128668,128136,128655,127915,128678,128677,128679,128304,127982,127920
		,128511,127914,127917,128205,128681};

/**
 * Shown on page 5 through emoji5 and adp5.
 */
private int[] e5 = {128287,128290,128291,128288,128289,128292,8596,8597,128260,128316,128317,8617,8618
		,8505,9195,9196,10549,10548,127383,128256,128257,128258,127381,127385,127378,127379,127382
		,128246,127910,127489,127535,127539,127541,127540,127538,127568,127545,127546,127542,127514
		,128699,128697,128698,128700,128702,128688,128686,127359,128685,127543,127544,127490,9410
		,128706,128708,128709,128707,127569,127377,127384,127380,128683,128286,128245,128687,128689
		,128691,128695,128696,9940,10055,10062,9989,128159,127386,128243,128244,127344,127345,127374
		,127358,128160,128303,127975,128185,128178,128177,8252,8265,128285,128282,128281,128283,128284
		,128259,128347,128359,128336,128348,128337,128349,128338,128350,128339,128351,128340,128352
		,128341,128342,128343,128344,128345,128346,128353,128354,128355,128356,128357,128358,10006
		,10133,10134,10135,128174,128175,10004,9745,128280,128279,10160,12336,128305,9724,9723,9643
		,128314,128306,128307,9899,9898,128308,128309,128315,11036,11035,128310,128311,128312,128313};

}
