// Host platform stand-in: ApiResult, the answer of a web API call (success, message, data).
package kd.bos.entity.api;

public class ApiResult {

    private String message;

    /** A failed call with its message. */
    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.message = message;
        return result;
    }

    public String getMessage() {
        return message;
    }
}
