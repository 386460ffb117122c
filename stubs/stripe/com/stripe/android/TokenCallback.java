// Stand-in for the Stripe Android SDK TokenCallback: the abstract callback the app subclasses; no SDK behaviour.
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {
    public abstract void onError(Exception error);

    public abstract void onSuccess(Token token);
}
