/*
 * Declares seven abstract callbacks, so every implementing class must define all of them.
 */
package com.duowan.vhuya.callback;

public interface PlayerListener {
    void onProgressChanged(int progress);

    void onFullScreenChanged(boolean fullScreen);

    void onRateChanged(int rate);

    void onPause();

    void onPlay();

    void onStop();

    void onNext();
}
