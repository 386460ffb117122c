/*
 * Lets the user enter a card, keeps a list of saved cards in a cache file, and turns a tapped
 * saved card into a Stripe token that goes back to the caller as the activity result. At start, a
 * background thread loads the cards from the "card_info" file. Each valid save either updates the
 * entry with the same number or appends a new one, then rewrites the whole file. Tapping a row
 * shows the busy cover and builds a Card from the stored fields. On success the token id is
 * returned under the "token" extra with RESULT_OK; on error the cover is hidden and the message is
 * shown. The adapter, the click handlers and the worker runnables all share cardItems.
 */
package com.veldatec.renohero;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentActivity extends BaseActivity {

	private CardInputWidget mCardInputWidget;
	/**
	 * Backing list for adp. The adapter reads this same list, so changes appear only after
	 * notifyDataSetChanged.
	 */
	private List<CardItem> cardItems = new ArrayList<CardItem>();
	private CardAdapter adp;
	private ListView cardList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		// Set before the worker runnables start, because they and the toasts use it as their
		// Context.
		thisActivity = this;
		baseSetup();
		
		mCardInputWidget = (CardInputWidget) findViewById(R.id.card_input_widget);

		adp = new CardAdapter(this,R.layout.card_rows,cardItems);
		
		cardList = (ListView)findViewById(R.id.card_list);
		cardList.setAdapter(adp);
		cardList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				showBusyCover();
				// pos is the row index into cardItems, and the runnable reads that entry later on
				// its own thread, off the UI thread.
				new Thread(new retrieveToken(pos)).start();
			}
			
		});
		
		// try to load cached cards...
		new Thread(new loadStoredCards()).start();
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Card cc = mCardInputWidget.getCard();
				// A null card means the widget could not build one from its input, so the user is
				// prompted and focus goes back to the widget.
				if ( cc == null )
				{
					Toast.makeText(thisActivity, "請輸入信用咭資料", Toast.LENGTH_LONG).show();
					mCardInputWidget.requestFocus();
				}
				else
				{
					if ( cc.validateCard() )
					{
						boolean bFound = false;
						// Cards are matched by number only. Re-entering a saved number with a new
						// expiry, say 12/2030, overwrites that entry's CVC and expiry and keeps
						// its original brand, so no duplicate row is added.
						for ( int z = 0 ; z < cardItems.size(); z++ )
						{
							CardItem ci = cardItems.get(z);
							if ( ci.cardNumber.equals(cc.getNumber()) ) 
							{
								bFound = true;
								ci.cardCVC = cc.getCVC();
								ci.cardExpiryMonth = cc.getExpMonth();
								ci.cardExpiryYear = cc.getExpYear();
								break;
							}
						}
						if ( !bFound )
						{
							CardItem ci = new CardItem();
							ci.cardBrand = cc.getBrand();
							ci.cardNumber = cc.getNumber();
							ci.cardCVC = cc.getCVC();
							ci.cardExpiryMonth = cc.getExpMonth();
							ci.cardExpiryYear = cc.getExpYear();
							cardItems.add(ci);
						}
						// The file is rebuilt from the whole list on every save, so it mirrors
						// cardItems as of this save.
						new Thread(new saveCards()).start();
						adp.notifyDataSetChanged();
						mCardInputWidget.clearFocus();
					}
					else
					{
						Toast.makeText(thisActivity, "非有效信用咭資料", Toast.LENGTH_LONG).show();
						mCardInputWidget.requestFocus();
					}
				}
			}});
	}
	
	/**
	 * Serialises every card into a JSON array with the keys number, brand, cvc, expMonth and
	 * expYear, and writes it as "card_info". Any exception is ignored, so a failed save is not
	 * reported.
	 */
	private class saveCards implements Runnable
	{

		@Override
		public void run() {
			try
			{
				JSONArray ary = new JSONArray();
				for ( int i = 0; i < cardItems.size(); i++ )
				{
					CardItem ci = cardItems.get(i);
					JSONObject o = new JSONObject();
					o.put("number", ci.cardNumber);
					o.put("brand", ci.cardBrand);
					o.put("cvc", ci.cardCVC);
					o.put("expMonth", ci.cardExpiryMonth);
					o.put("expYear", ci.cardExpiryYear);
					ary.put(o);
				}
				cacheTools.writeFile(thisActivity, ary.toString(), "card_info");
			}
			catch ( Exception e)
			{}
		}
	}
	/**
	 * Reverses saveCards using the same keys, and runs only if the file exists. The list is
	 * cleared before parsing, and the adapter is notified only when every entry parsed.
	 */
	private class loadStoredCards implements Runnable
	{

		@Override
		public void run() {
			if ( !cacheTools.fileExist(thisActivity, "card_info") )
				return ;
			try
			{
				String s = cacheTools.readFile(thisActivity, "card_info");
				JSONArray ary = new JSONArray(s);
				cardItems.clear();
				for ( int i = 0 ; i < ary.length(); i++ )
				{
					JSONObject o = ary.getJSONObject(i);
					CardItem ci = new CardItem();
					ci.cardNumber = o.getString("number");
					ci.cardBrand = o.getString("brand");
					ci.cardExpiryMonth = o.getInt("expMonth");
					ci.cardExpiryYear = o.getInt("expYear");
					ci.cardCVC = o.getString("cvc");
					cardItems.add(ci);
				}
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						adp.notifyDataSetChanged();
					}});
			}
			catch ( Exception e )
			{}
		}
		
	}
	/**
	 * Worker for a tapped row. createToken reports through the callback, and both outcomes are
	 * posted with runOnUiThread before they touch the screen.
	 */
	private class retrieveToken implements Runnable
	{
		private int pos_id = 0;
		public retrieveToken(int idx)
		{
			pos_id = idx;
		}
		
		@Override
		public void run() {
			try
			{
				CardItem ci = cardItems.get(pos_id);
				Card cc = new Card(ci.cardNumber,ci.cardExpiryMonth, ci.cardExpiryYear,ci.cardCVC );

				Stripe su = new Stripe(thisActivity,"YOUR_STRIPE_PUBLISHABLE_KEY");
				su.createToken(cc, new TokenCallback(){

					@Override
					public void onError(Exception error) {
						runOnUiThread(new tokenError(error.getLocalizedMessage()));
					}

					@Override
					public void onSuccess(Token token) {
						runOnUiThread(new exitWithToken(token.getId()));
					}});
			}
			catch ( Exception e )
			{}
		}
		
	}
	/**
	 * Error path: hides the busy cover shown when the row was tapped and shows the message,
	 * leaving the screen open for another try.
	 */
	private class tokenError implements Runnable
	{
		private String msg="";
		public tokenError(String s)
		{
			msg = s;
		}
		
		@Override
		public void run() {
			hideBusyCover();
			Toast.makeText(thisActivity,msg,Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Success path: returns the token id to the caller and closes. The busy cover is not hidden
	 * because the activity finishes.
	 */
	private class exitWithToken implements Runnable
	{
		private String token = "";
		public exitWithToken(String s)
		{
			token = s;
		}
		
		@Override
		public void run() {
			Intent it = new Intent();
			it.putExtra("token", token);
			setResult(RESULT_OK,it);
			finish();
		}
		
	}
}
