/*
 * Pairs each error constant with a fixed code string read through getCode. The constants fall into
 * a CL-prefixed group, an E-prefixed group and one plain-word code.
 */
package devices.error;

public enum ErrorCode {
    
    /**
     * CL codes run in order from CL000000 to CL000013, one per constant with no gaps, so a new one
     * would take the next number.
     */
    EXCEPTION("CL000000"),
    KEY_NOT_FOUND("CL000001"),
    METHOD_NOT_FOUND("CL000002"),
    ENROLLMENT_INFO_NOT_FOUND("CL000003"),
    USER_INFO_NOT_FOUND("CL000004"),
    ORG_INFO_NOT_FOUND("CL000005"),
    DEVICE_INFO_NOT_FOUND("CL000006"),
    METHOD_INFO_NOT_FOUND("CL000007"),
    RESPONSE_NOT_FOUND("CL000008"),
    USER_VERIFICATION_FAILED("CL000009"),
    DE_SYNC_ERROR("CL000010"),
    INVALID_OR_EXPIRED_TOKEN("CL000011"),
    UNSUPPORTED_TRANSACTION_TYPE("CL000012"),
    USER_VERIFICATION_REQUIRED("CL000013"),

    /**
     * E codes skip numbers, so a new constant here needs its exact code rather than the next value
     * in sequence.
     */
    API_VALIDATION("E0000001"),
    AUTHENTICATION_EXCEPTION ("E0000004"),
    RESOURCE_NOT_FOUND("E0000007"),
    INVALID_TOKEN("E0000011"),
    DEVICE_SUSPENDED_DEACTIVATED("E0000152"),
    DEVICE_NOT_FOUND("E0000153"),
    ENROLLMENT_INACTIVE("E0000154"),
    USER_NOT_ACTIVE("E0000155"),
    INVALID_USER_ID("E0000156"),
    BIOMETRICS_COMPLIANCE_ERROR("E0000158"),
    FIPS_COMPLIANCE_ERROR("E0000159"),
    ENROLLMENT_SUSPENDED("E0000180"),
    INVALID_ORIGIN_HEADER("E0000212"),
    INVALID_GRANT("invalid_grant");

    public
    final String getCode() {
        return code;
    }

    private final String code;
    ErrorCode(String code) {
        this.code = code;
    }
}
