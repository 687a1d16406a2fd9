// Stand-in for the Facebook SDK's FeatureManager: the features the app turns off.
package com.facebook.internal;

import java.util.EnumSet;
import java.util.Set;

public final class FeatureManager {
    public enum Feature {
        CodelessEvents, AAM, SuggestedEvents, IapLogging, GPSARATriggers, GPSPACAProcessing, GPSTopicsObservation
    }

    private static final Set<Feature> disabled = EnumSet.noneOf(Feature.class);

    private FeatureManager() {
    }

    public static synchronized void disableFeature(Feature feature) {
        disabled.add(feature);
    }
}
