// Stand-in for the AdMob ad request (com.google.ads.AdRequest): carries nothing, AdView.loadAd shows no ad.
package com.google.ads;

public class AdRequest {
}
