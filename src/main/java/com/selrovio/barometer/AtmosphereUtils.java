/*
 * Empty final class that declares no fields or methods.
 */
package com.selrovio.barometer;

public final class AtmosphereUtils {
}
