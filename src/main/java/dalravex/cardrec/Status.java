package dalravex.cardrec;

/**
 * How a scan ended.
 */
public enum Status {
    SCAN_SUCCESS,
    SCAN_CANCEL,
    SCAN_FAILED
}
