// Stand-in for AdMob's InterstitialAd: the ads service is not rebuilt and nothing is fetched. A
// load succeeds after a post to the main thread; a shown ad is closed after a post.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private AdListener mListener = new AdListener() {};

	private boolean mLoaded = false;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		mHandler.post(() -> {
			mLoaded = true;
			mListener.onAdLoaded();
		});
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void show()
	{
		if (mLoaded)
		{
			mLoaded = false;
			mHandler.post(() -> mListener.onAdClosed());
		}
	}
}
