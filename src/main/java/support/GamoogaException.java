package support;

/**
 * Thrown when the manifest lacks NORDALIA_COMPANY_ID, so the engagement client cannot start.
 */
public class GamoogaException extends RuntimeException {
    public GamoogaException() {
        super("NORDALIA_COMPANY_ID is missing from the manifest meta-data");
    }
}
