// Stand-in for the Stripe Android SDK Token: only the id; no card or API data.
package com.stripe.android.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
