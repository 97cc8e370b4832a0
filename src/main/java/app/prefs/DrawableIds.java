/*
 * Holds fixed integer drawable identifiers for the static and animated promo icons.
 */
package app.prefs;

public final class DrawableIds {
	public static final int promoIcon = 2131230893;
	public static final int promoIconAnimated = 2131230957;
}
