package com.ralvinia.smartcircle.rdm;

import android.os.UserHandle;

// The management commands that apps of the family send to RDMService.
interface IRDMService {
    void setWifiEnabled(boolean enabled);
    String getImei1();
    void setUserRestriction(String key, boolean enabled);
    void uninstallPackage(String packageName);
    void tryStopOverlayApp(String packageName);
    void reboot();
    void scheduleInstall(String packageName, String url, String checksum, String activity, String service);
    void addUserRestriction(String key);
    boolean clearApplicationUserData(String packageName);
    boolean switchUser(in UserHandle userName);
    void installAPK(String apkUri, String packageName);
    void overridePosition(boolean enabled);
    boolean allowAccessibility(String packageName);
    void setTime(long timeMillis);
    boolean removeUser(in UserHandle userHandle);
    void disableKeyguard();
    void scheduleInstall2(String packageName, String url, String checksum, String activity, String service);
    void resetPassword();
    void wipeData(int flag);
    void setTimeZone(String timeZone);
    int getInstallApkStatus();
    void clearUserRestriction(String key);
    void checkDisplayAppUpdates();
    UserHandle createAndManageUser(String userName, String packageName, String className, int flags);
    String getConfig();
    void setUninstallBlocked(String packageName, boolean uninstallBlocked);
    String getWifiMacAddress();
    void setApplicationHidden(String packageName, boolean hidden);
    int getProvisionType();
    void addPermittedAccessibilityServices(String packageName);
}
