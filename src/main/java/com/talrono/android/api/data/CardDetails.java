package com.talrono.android.api.data;

/**
 * The card a receipt was paid with: its last four digits, type and the token that pays with it
 * again.
 */
public class CardDetails extends BaseData {

	public enum CardType { UNKNOWN, VISA, MASTERCARD, MAESTRO }

	/**
	 * CardAction matches saved cards by this value alone.
	 */
	private String cardLastFour;
	private String cardToken;
	private CardType cardType;

	public String getCardLastFour() {
		return cardLastFour;
	}

	public String getCardToken() {
		return cardToken;
	}

	public CardType getCardType() {
		return cardType;
	}
}
