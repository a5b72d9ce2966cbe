package com.dravivik.util.large;

/**
 * Unchecked, so it can be thrown from methods that declare no checked exceptions, while the
 * underlying cause stays available through getCause().
 */
public class LargeRuntimeException extends RuntimeException
{

    /**
     * A fixed value keeps the serialized form of this class stable across recompiles.
     */
    private static final long serialVersionUID = 9036408321344755112L;

    /**
     * Creates a new instance of LargeRuntimeException
     *
     * @param message A message to display when the Exception occurs.
     * @param cause The cause of this Exception.
     */
    public LargeRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new instance of LargeRuntimeException
     *
     * @param message A message to display when the Exception occurs.
     */
    public LargeRuntimeException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of LargeRuntimeException
     *
     * @param cause The cause of this Exception.
     */
    public LargeRuntimeException(Throwable cause) {
        super(cause);
    }

}
