// Stand-in for the old AdMob network extras, under the name its caller uses; a(int) sets the one
// value the caller gives.
package com.google.a.a.b;

public final class a {
    private int value;

    public void a(int value) {
        this.value = value;
    }
}
