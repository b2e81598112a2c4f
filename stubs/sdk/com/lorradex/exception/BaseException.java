// Stand-in of the lorradex ad SDK (outside SDK, not rebuilt here): a download error.
package com.lorradex.exception;

public class BaseException extends Exception {
    public BaseException(String message) {
        super(message);
    }
}
