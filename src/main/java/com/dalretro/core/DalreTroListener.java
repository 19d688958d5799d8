/*
 * Callbacks for a synced map of features and for each newly unlocked feature.
 */
package com.dalretro.core;

import java.util.Map;

public interface DalreTroListener {

	void onFeaturesSynced(Map<String, Feature> featureMap);

	void onFeatureUnlocked(Feature newlyUnlockedFeature);

}
