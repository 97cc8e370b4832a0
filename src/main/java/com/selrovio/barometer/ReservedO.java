/*
 * Declares an empty final class that holds no members at all.
 */
package com.selrovio.barometer;

public final class ReservedO {}
