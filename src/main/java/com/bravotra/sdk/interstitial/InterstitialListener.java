package com.bravotra.sdk.interstitial;

public interface InterstitialListener {
    void onAdReady(InterstitialAd2 bravoTraInterstitial);

    void onFail(String status);

    void onClose();

    void onClick();

    void onAdLoaded();

    void onFinished();
}
