/*
 * Holds a fixed integer attribute identifier for the promo icon animation.
 */
package app.prefs;

public final class AttrIds {
	public static final int promoIconAnimation = 2130772020;
}
