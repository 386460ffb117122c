// Stand-in for the Stripe Android SDK Card: holds the card fields, names the brand by number prefix and checks it locally (digits, Luhn, length, expiry, CVC); no network.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    /** Spaces and dashes in the number are dropped. */
    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public String getNumber() {
        return number;
    }

    public String getCVC() {
        return cvc;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    /** "Visa", "American Express", "JCB", "MasterCard", "Diners Club", "Discover" or "Unknown". */
    public String getBrand() {
        String n = number == null ? "" : number;
        if (n.startsWith("34") || n.startsWith("37")) return "American Express";
        if (n.startsWith("4")) return "Visa";
        int p2 = prefix(n, 2), p3 = prefix(n, 3), p4 = prefix(n, 4);
        if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) return "MasterCard";
        if (p4 >= 3528 && p4 <= 3589) return "JCB";
        if ((p3 >= 300 && p3 <= 305) || p2 == 36 || p2 == 38 || p2 == 39) return "Diners Club";
        if (p4 == 6011 || (p3 >= 644 && p3 <= 649) || p2 == 65) return "Discover";
        return "Unknown";
    }

    public boolean validateCard() {
        return validNumber() && validExpiry() && cvc != null && cvc.matches("[0-9]{3,4}");
    }

    private boolean validNumber() {
        if (number == null || !number.matches("[0-9]+")) return false;
        int len = number.length();
        String brand = getBrand();
        boolean lengthOk;
        if (brand.equals("American Express")) lengthOk = len == 15;
        else if (brand.equals("Diners Club")) lengthOk = len == 14 || len == 16;
        else if (brand.equals("Visa")) lengthOk = len == 13 || len == 16 || len == 19;
        else if (brand.equals("Unknown")) lengthOk = false;
        else lengthOk = len == 16;
        return lengthOk && luhn(number);
    }

    private boolean validExpiry() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) return false;
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        int curYear = now.get(Calendar.YEAR), curMonth = now.get(Calendar.MONTH) + 1;
        return year > curYear || (year == curYear && expMonth >= curMonth);
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean dbl = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    private static int prefix(String n, int len) {
        if (n.length() < len || !n.substring(0, len).matches("[0-9]+")) return -1;
        return Integer.parseInt(n.substring(0, len));
    }
}
