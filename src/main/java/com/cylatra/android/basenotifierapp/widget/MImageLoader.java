/*
 * Shows a remote image in an ImageView through the process-wide Universal Image Loader singleton,
 * which is initialised lazily with the default configuration on first use. The stub resource
 * covers loading, an empty address and failure, and decoded images are kept in the memory cache.
 */
package com.cylatra.android.basenotifierapp.widget;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * Loads remote images into views with Universal Image Loader, showing the stub while loading and
 * on failure, and caching in memory.
 */
public class MImageLoader {

	public static void displayImage(Context context, String url, ImageView view, int stubRes) {
		displayImage(context, url, view, stubRes, null);
	}

	public static void displayImage(Context context, String url, ImageView view, int stubRes, ImageLoadingListener listener) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// Initialisation happens only once per process, so later calls reuse this
			// configuration whatever context they pass.
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(stubRes).showImageForEmptyUri(stubRes)
				.showImageOnFail(stubRes).cacheInMemory(true).build();
		loader.displayImage(url, view, options, listener);
	}
}
