/*
 * Card record that CardAdapter reads for the brand icon, last digits and expiry.
 */
package com.veldatec.renohero;

public class CardItem {
	public String cardBrand;
	public String cardNumber;
	public int cardExpiryMonth;
	public int cardExpiryYear;
	public String cardCVC;
}
