package app.core;

/**
 * The codes are the ints stored under the "state" preference; 0 is the fallback when the key is
 * absent.
 */
public enum InstallState {
    INSTALL_STATE_UNKNOWN(0),
    INSTALL_STATE_COMPLETE(1),
    INSTALL_STATE_FAILED(2);
    

    private static final kotlin.enums.EnumEntries entries;
    private final int code;

    InstallState(int i) {
        this.code = i;
    }

    public final int getCode() {
        return this.code;
    }

    static {
        entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
    }
}
