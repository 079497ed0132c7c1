package com.pelnotra.tgsdklib;

/**
 * The game's listener, handed in to {@link TGADSDK#initialize}. TGADSDK reports every step of
 * loading and showing an ad through it.
 */
public interface TGADSDKListener {

    void adError(String error);

    void dataError(String error);

    void preloadSuccess();

    void adWillLoad();

    void adIsLoading(double progress);

    void adDidLoad();

    void adWillShow();

    void adVideoCompleted();

    void videoDidClick();

    void webDidClick();

    void adDidClosed();
}
