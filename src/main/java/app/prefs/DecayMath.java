package app.prefs;

public class DecayMath {
    // weight of the old value: exp(-deltaTime / tau), or 1 when no time has passed
    public static float decayFactor(float tau, float deltaTimeMillis) {
        // Zero or negative elapsed time keeps the old value; with tau 1000 and 1000 ms elapsed the
        // factor is about 0.37.
        return deltaTimeMillis > 0 ? (float) Math.exp(-deltaTimeMillis / tau) : 1.0f;
    }

    // weighted blend of old and new value; the two weights sum to 1
    public static float blend(float oldValue, float newValue, float tau, float deltaTimeMillis) {
        float factOld = decayFactor(tau, deltaTimeMillis);
        return factOld * oldValue + (1 - factOld) * newValue;
    }
}
