// Stand-in for Firebase Remote Config's value (see FirebaseRemoteConfig): static values read as
// false, 0 and "" as the library's do.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        return value;
    }

    public boolean asBoolean() {
        String v = value.trim().toLowerCase();
        // Any other text is false here, while Firebase also accepts t and y and throws on text it
        // cannot read.
        return v.equals("true") || v.equals("1") || v.equals("yes") || v.equals("on");
    }

    public long asLong() {
        return value.isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    public double asDouble() {
        return value.isEmpty() ? 0 : Double.parseDouble(value.trim());
    }
}
