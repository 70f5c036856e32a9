package br.com.prinera.exceptions;

/**
 * Unchecked failure of a rule of use, such as asking for a connection before its set-up.
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }

}
