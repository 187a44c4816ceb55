// Stands in for SafetyNetApi (play-services-safetynet) with its nested VerifyAppsUserResponse.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class VerifyAppsUserResponse {
        private final boolean verifyAppsEnabled;

        VerifyAppsUserResponse(boolean verifyAppsEnabled) {
            this.verifyAppsEnabled = verifyAppsEnabled;
        }

        public boolean isVerifyAppsEnabled() {
            return verifyAppsEnabled;
        }
    }
}
