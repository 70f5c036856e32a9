package br.com.prinera.exceptions;

/**
 * Unchecked failure to reach or use the database. The detail, such as a driver's message, is kept
 * in the message, since callers read nothing else.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, String detail) {
        super(String.format("%s Detalhe: %s", message, detail));
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

}
