/*
 * Checked exception for login failures; both constructors are package-private, one taking a
 * message.
 */
package com.selnono.dacs;

public final class jDacsLoginException extends Exception {
    jDacsLoginException() {
        super();
    }

    jDacsLoginException( String S ) {
        super( S );
    }
}
