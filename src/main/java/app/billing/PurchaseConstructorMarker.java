package app.billing;

/**
 * Marker type of a package-private constructor; only null is passed.
 */
final class PurchaseConstructorMarker {
}
