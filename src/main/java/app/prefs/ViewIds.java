/*
 * Holds fixed integer view identifiers named first, second and third.
 */
package app.prefs;

public final class ViewIds {
	public static final int first = 2131165377;
	public static final int second = 2131165378;
	public static final int third = 2131165395;
}
