package io.milerix.saas.ingestion.commons.exception;

/**
 * Unchecked exception for ingestion failures.
 */
public class IWException extends RuntimeException {

    public IWException() {
        super();
    }

    public IWException(String message) {
        super(message);
    }

    public IWException(Throwable cause) {
        super(cause);
    }

    public IWException(String message, Throwable cause) {
        super(message, cause);
    }
}
