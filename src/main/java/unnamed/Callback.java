package unnamed;

/**
 * Receives the result of a request.
 */
public interface Callback {
    /**
     * The value's type depends on the request, such as a list or boolean.
     */
    void invoke(Object value);
}
