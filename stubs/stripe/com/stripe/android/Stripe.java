// Stand-in for the Stripe Android SDK Stripe client: contacts no server and charges nothing; createToken declines (onError) unless a test sets approveForTests.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {
    /** Only tests set this. When true, createToken gives a valid card a "tok_..." token. */
    public static volatile boolean approveForTests = false;

    private final Context context;
    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.context = context;
        this.publishableKey = publishableKey;
    }

    /** Answers once, on the main thread (posted to the main Looper). */
    public void createToken(final Card card, final TokenCallback callback) {
        final boolean approve = approveForTests;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (card == null || !card.validateCard()) {
                    callback.onError(new Exception("Your card's details are invalid."));
                } else if (!approve) {
                    callback.onError(new Exception("Your card was declined."));
                } else {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24)));
                }
            }
        });
    }
}
