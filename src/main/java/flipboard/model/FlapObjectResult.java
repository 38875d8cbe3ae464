package flipboard.model;

/**
 * The content server's answer to a call that returns one object: whether it succeeded, the
 * object, and the server's message when it did not.
 */
public class FlapObjectResult<T> {
    public boolean success;
    public T result;
    public String errormessage;

    public FlapObjectResult() {
    }

    public FlapObjectResult(boolean success, T result, String errormessage) {
        this.success = success;
        this.result = result;
        this.errormessage = errormessage;
    }
}
