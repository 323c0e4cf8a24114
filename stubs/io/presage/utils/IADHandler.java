// Stand-in for the Presage ad SDK's ad callback (no ad network here).
package io.presage.utils;

public interface IADHandler {
    void onAdNotFound();

    void onAdFound();

    void onAdClosed();
}
