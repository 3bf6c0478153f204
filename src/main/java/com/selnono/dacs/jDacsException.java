package com.selnono.dacs;

/**
 * Exception carrying a jDacsResult that describes the error reported back to the caller.
 */
public final class jDacsException extends Exception {
    private jDacsResult _r = new jDacsResult();

    public jDacsException(String errMsg, String type, String code) {
        super(errMsg);
        // type and code must be decimal integer strings, or Integer.parseInt throws
        // NumberFormatException from this constructor.
        _r.SetResult(jDacsResult.FAILURE,
                    Integer.parseInt(type),
                    Integer.parseInt(code),
                    errMsg);
    }

    public jDacsResult getResult() {
        return _r;
    }
}
