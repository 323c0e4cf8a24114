// Stand-in for Google Analytics' tracker (no analytics server here): a hit goes nowhere.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {}
}
