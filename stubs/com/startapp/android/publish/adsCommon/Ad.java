// Stand-in for the StartApp ad service's ad, which is not rebuilt here.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
