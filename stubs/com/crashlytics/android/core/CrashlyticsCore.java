// Stand-in for CrashlyticsCore (crash reporting): not the real library; it keeps whether reporting
// is disabled and the user identifier, and sends nothing anywhere.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    final boolean disabled;
    String userIdentifier;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public void setUserIdentifier(String identifier) {
        if (!disabled) userIdentifier = identifier;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
