// Stand-in for Android Maps Extensions (com.androidmapsextensions), written for this project:
// how the map groups markers: on (the default) or off, the cluster cell size in px, and the provider that
// draws cluster markers.
package com.androidmapsextensions;

public class ClusteringSettings {

	boolean mEnabled = true;
	double mClusterSize = 180;
	DefaultClusterOptionsProvider mProvider;

	public ClusteringSettings clusterOptionsProvider(DefaultClusterOptionsProvider provider) {
		mProvider = provider;
		return this;
	}

	/** The stand-in always places the markers that are in view when it draws, so there is nothing to set. */
	public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
		return this;
	}

	public ClusteringSettings clusterSize(double clusterSize) {
		mClusterSize = clusterSize;
		return this;
	}

	public ClusteringSettings enabled(boolean enabled) {
		mEnabled = enabled;
		return this;
	}
}
