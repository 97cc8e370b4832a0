/*
 * Declares an empty, deprecated listener interface with no methods.
 */
package app.billing;

@Deprecated
public interface LegacyListener {
}
