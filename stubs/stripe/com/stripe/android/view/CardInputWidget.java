// Stand-in for the Stripe Android SDK CardInputWidget: three plain EditTexts (number, MM/YY, CVC) and getCard(); no formatting, brand icon or live validation.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {
    public final EditText numberField;
    public final EditText expiryField;
    public final EditText cvcField;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = field(context, "Card number", 3f);
        expiryField = field(context, "MM/YY", 1f);
        cvcField = field(context, "CVC", 1f);
    }

    private EditText field(Context context, String hint, float weight) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(hint.equals("MM/YY") ? InputType.TYPE_CLASS_DATETIME : InputType.TYPE_CLASS_NUMBER);
        addView(e, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return e;
    }

    /** A Card from the three fields, or null when any is empty or the expiry is not MM/YY (or MM/YYYY). */
    public Card getCard() {
        String number = numberField.getText().toString().replaceAll("[\\s-]", "");
        String expiry = expiryField.getText().toString().trim();
        String cvc = cvcField.getText().toString().trim();
        if (number.isEmpty() || cvc.isEmpty() || !expiry.matches("[0-9]{1,2}/([0-9]{2}|[0-9]{4})")) {
            return null;
        }
        String[] parts = expiry.split("/");
        int month = Integer.parseInt(parts[0]);
        int year = Integer.parseInt(parts[1]);
        if (parts[1].length() == 2) year += 2000;
        return new Card(number, month, year, cvc);
    }
}
