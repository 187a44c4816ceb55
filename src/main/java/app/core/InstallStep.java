package app.core;

/**
 * Codes run 0 to 10 in declaration order; error steps directly follow the step they report on.
 */
public enum InstallStep {
    STATE_NO_ACTION(0),
    STATE_INSTALL(1),
    STATE_INSTALL_DOWNLOAD(2),
    STATE_INSTALL_DOWNLOAD_ERROR(3),
    STATE_INSTALL_CHECKSUM_ERROR(4),
    STATE_INSTALL_PM(5),
    STATE_INSTALL_PM_ERROR(6),
    STATE_INSTALL_CONFIGURE(7),
    STATE_INSTALL_CONFIGURE_ERROR(8),
    STATE_INSTALL_COMPLETED(9),
    STATE_INSTALL_STOPPED(10);

    private static final kotlin.enums.EnumEntries entries;
    private final int code;

    InstallStep(int i) {
        this.code = i;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return entries;
    }

    public final int getCode() {
        return this.code;
    }

    static {
        entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    }

}
