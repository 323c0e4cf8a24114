// Stand-in for Google Analytics' tracker (no analytics server here): a hit goes nowhere.
package com.google.b.a.a;

import java.util.Map;

public class ai {
    /** Sends a hit. */
    public void a(Map<String, String> hit) {}
}
