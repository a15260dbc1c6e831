/*
 * Checked exception, optionally carrying a message, for operations that time out.
 */
package com.elnetro.exceptions;

public class HoNTimeoutException extends Exception {
    public HoNTimeoutException() { 
    }

    public HoNTimeoutException(String detailMessage) {
        super(detailMessage);
    }
}
