package com.bravotra.sdk.interstitial;

// An interstitial ad that is ready to show, as InterstitialListener.onAdReady passes it
public class InterstitialAd2 {
}
