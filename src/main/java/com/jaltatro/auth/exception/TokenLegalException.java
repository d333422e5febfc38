/*
 * Unchecked exception with an optional message and no state of its own.
 */
package com.jaltatro.auth.exception;

public class TokenLegalException extends RuntimeException {

    public TokenLegalException() {
    }

    public TokenLegalException(String message) {
        super(message);
    }
}
