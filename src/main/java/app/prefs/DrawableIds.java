package app.prefs;

public final class DrawableIds {
	/**
	 * Generated drawable resource ids.
	 */
	public static final int first = 2131230893;
	public static final int second = 2131230957;
}
