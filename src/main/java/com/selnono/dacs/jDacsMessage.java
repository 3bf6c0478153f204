/*
 * A single request or reply passed through a mailbox. MessageType says what it is, argv holds its
 * string arguments by position, and pDacsLock holds optional lock bytes. Each Set method
 * overwrites argv and the type together. The named getters choose their answer by argv length
 * alone, never by type.
 */
package com.selnono.dacs;

final class jDacsMessage {
    /**
     * States sit below 100; requests and replies are grouped by hundreds: login and logout 100s,
     * verify 200s, lookup 300s.
     */
    protected final static int UNKNOWN = -1;
    protected final static int EMPTY = 0;
    protected final static int PENDING = 1;

    protected final static int LOGIN_REQUEST = 100;
    protected final static int LOGON_FAILURE = 101;
    protected final static int LOGIN_SUCCESS = 102;

    protected final static int LOGOUT_REQUEST = 103;
    protected final static int LOGOUT_FAILURE = 104;
    protected final static int LOGOUT_SUCCESS = 105;

    protected final static int VERIFY_SUBSCRIPTION_REQUEST = 200;
    protected final static int VERIFY_PUBLICATION_REQUEST = 201;
    protected final static int VERIFY_LOCK_REQUEST = 202;
    protected final static int VERIFY_FAILURE = 205;
    protected final static int VERIFY_SUCCESS = 206;

    protected final static int LOOKUP_SERVICE_ID = 300;
    protected final static int LOOKUP_SUCCESS = 301;
    protected final static int LOOKUP_FAILURE = 302;

    /**
     * The meaning of each slot depends on MessageType; it is null for success, logout and new
     * messages.
     */
    private String argv[];
    private byte pDacsLock[];
    private int MessageType;

    public jDacsMessage() {
        argv = null;
        pDacsLock = null;
        MessageType = EMPTY;
    }

    protected int GetMessageType() {
        return( MessageType );
    }

    /**
     * For null argv or index past the end, this returns the text "Value Not set" rather than null;
     * a negative index still throws ArrayIndexOutOfBoundsException.
     */
    protected String GetMessageArgv( int index ) {
        if( argv == null ) {
            return( "Value Not set" );
        }
        if( argv.length <= index ) {
            return( "Value Not set" );
        }
        return( argv[index] );
    }

    protected boolean IsEmpty() {
        if( MessageType == EMPTY ) {
            return( true );
        }
        return( false );
    }

    protected boolean IsPending() {
        if( MessageType == PENDING ) {
            return( true );
        }
        return( false );
    }

    /**
     * Copying the name means a null sServiceName throws NullPointerException here.
     */
    protected void SetLookupServiceID( String sServiceName ) {
        argv = new String[1];
        argv[0] = new String( sServiceName );
        MessageType = LOOKUP_SERVICE_ID;
    }

    /**
     * Any one-element argv passes, so this also returns the service name after SetLookupServiceID,
     * or pending text after SetPending. Null argv throws NullPointerException.
     */
    protected String GetServiceID() {
        if( argv.length != 1 ) {
            return( "" );
        }
        return( argv[0] );
    }

    /**
     * Returns the stored array itself; only SetSubscriptionVerify assigns it.
     */
    protected byte[] GetDacsLock() {
        return( pDacsLock );
    }

    protected void SetLookupIDFailure( String sServiceName, String sReason, String sErrorCode ) {
        argv = new String[3];
        argv[0] = sServiceName;
        argv[1] = sReason;
        argv[2] = sErrorCode;
        MessageType = LOOKUP_FAILURE;
    }

    protected void SetLookupIDSuccess( String sServiceID ) {
        argv = new String[1];
        argv[0] = new String( sServiceID );
        MessageType = LOOKUP_SUCCESS;
    }

    /**
     * The lock is copied, so later edits to pLock do not change the message.
     */
    protected void SetSubscriptionVerify( String sServiceName, String sItemName, byte pLock[] ) {
        argv = new String[2];
        argv[0] = sServiceName;
        argv[1] = sItemName;
        if( pLock == null ) {
            pDacsLock = null;
        } else {
            pDacsLock = new byte[pLock.length];
            System.arraycopy( pLock, 0, pDacsLock, 0, pLock.length );
        }
        MessageType = VERIFY_SUBSCRIPTION_REQUEST;
    }

    /**
     * pDacsLock is left as is, so a lock from an earlier subscription verify on this object
     * remains.
     */
    protected void SetPublicationVerify( String sServiceName, String sItemName ) {
        argv = new String[2];
        argv[0] = sServiceName;
        argv[1] = sItemName;
        MessageType = VERIFY_PUBLICATION_REQUEST;
    }

    protected void SetVerifySuccess() {
        argv = null;
        MessageType = VERIFY_SUCCESS;
    }

    protected void SetVerifyFailure( String sServiceName, String sItemName, String sReason ) {
        argv = new String[3];
        argv[0] = sServiceName;
        argv[1] = sItemName;
        argv[2] = sReason;
        MessageType = VERIFY_FAILURE;
    }

    /**
     * The ID is kept as decimal text, e.g. 42 becomes "42"; a null Integer throws
     * NullPointerException.
     */
    protected void SetLogin( String sUserName, String sPositionID, Integer iApplicationID ) {
        argv = new String[3];
        argv[0] = sUserName;
        argv[1] = sPositionID;
        argv[2] = iApplicationID.toString();
        MessageType = LOGIN_REQUEST;
    }

    /**
     * A length of 2 matches both verify requests; three-element messages give "", and null argv
     * throws NullPointerException.
     */
    protected String GetServiceName() {
        if( argv.length != 2 ) {
            return( "" );
        }
        return( argv[0] );
    }
    protected String GetItemName() {
        if( argv.length != 2 ) {
            return( "" );
        }
        return( argv[1] );
    }
    /**
     * Four message types use three slots, so these getters return what sits there: after
     * SetLoginFailure, GetLoginApplication yields the reason.
     */
    protected String GetLoginUser() {
        if( argv.length != 3 ) {
            return( "" );
        }
        return( argv[0] );
    }
    protected String GetLoginPosition() {
        if( argv.length != 3 ) {
            return( "" );
        }
        return( argv[1] );
    }
    protected String GetLoginApplication() {
        if( argv.length != 3 ) {
            return( "" );
        }
        return( argv[2] );
    }

    protected void SetLoginSuccess() {
        argv = null;
        MessageType = LOGIN_SUCCESS;
    }

    protected void SetLoginFailure( String sUserName, String sPositionID, String sReason ) {
        argv = new String[3];
        argv[0] = sUserName;
        argv[1] = sPositionID;
        argv[2] = sReason;
        MessageType = LOGON_FAILURE;
    }

    protected void SetLogout() {
        argv = null;
        MessageType = LOGOUT_REQUEST;
    }

    protected void SetLogoutSuccess() {
        argv = null;
        MessageType = LOGOUT_SUCCESS;
    }

    /**
     * PENDING and UNKNOWN also put readable text in argv[0], which GetMessageArgv(0) returns.
     */
    protected void SetPending() {
        argv = new String[1];
        argv[0] = "Request is pending";
        MessageType = PENDING;
    }

    protected void SetUnknown() {
        argv = new String[1];
        argv[0] = "Unknown Message received";
        MessageType = UNKNOWN;
    }
}
