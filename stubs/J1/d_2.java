// Stands in for SafetyNetApi (play-services-safetynet, minified J1.d_2) with its nested
// VerifyAppsUserResponse (a_2), whose c() = isVerifyAppsEnabled.
package J1;

public interface d_2 {

    class a_2 {
        private final boolean verifyAppsEnabled;

        a_2(boolean verifyAppsEnabled) {
            this.verifyAppsEnabled = verifyAppsEnabled;
        }

        public boolean c() {
            return verifyAppsEnabled;
        }
    }
}
