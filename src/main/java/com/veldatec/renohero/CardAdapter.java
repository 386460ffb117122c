/*
 * Shows one saved payment card per row: a brand icon chosen by exact match of the brand string,
 * and a line with the last four digits and the expiry. Views are recycled, but child views are
 * looked up on every call instead of being cached.
 */
package com.veldatec.renohero;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CardAdapter extends ArrayAdapter<CardItem> {
	private LayoutInflater mInflater = null;
	private List<CardItem> cards = null;
	private BaseActivity thisActivity = null;
	private int layout_res = 0;

	public CardAdapter(BaseActivity context, int textViewResourceId, List<CardItem> data) {
		super(context, textViewResourceId, data);
		mInflater = LayoutInflater.from(context);
		cards = data;
		thisActivity = context;
		layout_res = textViewResourceId;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if (convertView == null)
            v = mInflater.inflate(layout_res, null);

        // There is no bounds check here, so position must lie within the list.
        final CardItem item = cards.get(position);

        try {
        	// Brands compare case-sensitively, and any other spelling gets the unknown icon. A
        	// null brand throws, and the catch leaves the row as inflated or recycled.
        	if (item.cardBrand.equals("Visa"))
        		((ImageView)v.findViewById(R.id.card_type)).setImageResource(R.drawable.ic_visa);
        	else if (item.cardBrand.equals("American Express"))
        		((ImageView)v.findViewById(R.id.card_type)).setImageResource(R.drawable.ic_amex);
        	else if (item.cardBrand.equals("JCB"))
        		((ImageView)v.findViewById(R.id.card_type)).setImageResource(R.drawable.ic_jcb);
        	else if (item.cardBrand.equals("MasterCard"))
        		((ImageView)v.findViewById(R.id.card_type)).setImageResource(R.drawable.ic_mastercard);
        	else if (item.cardBrand.equals("Diners Club"))
        		((ImageView)v.findViewById(R.id.card_type)).setImageResource(R.drawable.ic_diners);
        	else if (item.cardBrand.equals("Discover"))
        		((ImageView)v.findViewById(R.id.card_type)).setImageResource(R.drawable.ic_discover);
        	else
        		((ImageView)v.findViewById(R.id.card_type)).setImageResource(R.drawable.ic_unknown);
        	
        	String s = item.cardNumber;
        	// Keeps the last four characters; a shorter number throws before the text is set.
        	// Month and year are zero-padded, e.g. 3 and 27 give 03/27.
        	s = s.substring(s.length() - 4);
        	((TextView)v.findViewById(R.id.card_number)).setText("信用咭號碼尾碼為 " + s + " 有效至： " + String.format("%02d", item.cardExpiryMonth) + "/" + String.format("%02d", item.cardExpiryYear));
        }
        catch (Exception e) {}
		return v;
	}
}
