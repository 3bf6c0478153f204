/*
 * Holds one session's pending request and reply as two message slots, plus flags that record a
 * re-verify request, a forced logout with its reason, type and code, and a login usage value. Two
 * static flags for global re-verify and global forced logout sit beside these and are shared by
 * every instance in the class loader. Both slots start as EMPTY messages, so InBoxIsEmpty and
 * OutBoxIsEmpty report true until a message is set.
 */
package com.selnono.dacs;

final class jDacsMailBox {
    /**
     * Static, so one Set call on these is seen by every mailbox, unlike the per-instance flags
     * below.
     */
    private static boolean bDoGlobalReVerify = false;
    private static boolean bGlobalForceLogout = false;

    private jDacsMessage InBox;
    private jDacsMessage OutBox;
    private boolean bDoReVerify;

    private boolean bUserForcedOut;
    private String sReasonForLogout;
    private int iReasonForLogoutType;
    private int iReasonForLogoutCode;

    private int iUsageReason;

    public jDacsMailBox() {
        InBox = new jDacsMessage();
        OutBox = new jDacsMessage();
        bDoReVerify = false;
        bUserForcedOut = false;
        sReasonForLogout = null;
        iReasonForLogoutType = 0;
        iReasonForLogoutCode = 0;
        iUsageReason = 0;
    }

    /**
     * The value is stored and returned as given, with no range check.
     */
    protected void SetDoLoginUsage( int reason ) {
        this.iUsageReason = reason;
    }
    protected int GetDoLoginUsage() {
        return( this.iUsageReason );
    }

    protected void SetRePermission() {
        bDoReVerify = true;
    }
    protected void ResetRePermission() {
        bDoReVerify = false;
    }
    protected boolean GetRePermission() {
        return bDoReVerify;
    }

    protected static void SetGlobalRePermission() {
        bDoGlobalReVerify = true;
    }
    protected static void ResetGlobalRePermission() {
        bDoGlobalReVerify = false;
    }
    protected static boolean GetGlobalRePermission() {
        return bDoGlobalReVerify;
    }
    protected static void SetGlobalForceLogout() {
        bGlobalForceLogout = true;
    }
    protected static void ResetGlobalForceLogout() {
        bGlobalForceLogout = false;
    }
    protected static boolean GetGlobalForceLogout() {
        return bGlobalForceLogout;
    }

    /**
     * Null Reason throws NullPointerException. The flag and reason are set before the two parses,
     * so a non-numeric type or code throws NumberFormatException with the flag already true.
     */
    protected void SetForcedOut( String Reason, String reasonType, String reasonCode ) {
        bUserForcedOut = true;
        sReasonForLogout = new String( Reason );
        iReasonForLogoutType = Integer.parseInt(reasonType);
        iReasonForLogoutCode = Integer.parseInt(reasonCode);
    }

    /**
     * Clears only the flag and reason; the parsed type and code keep their old values.
     */
    protected void ResetForcedOut() {
        bUserForcedOut = false;
        sReasonForLogout = null;
    }
    protected boolean GetForcedOut() {
        return bUserForcedOut;
    }
    /**
     * Call only while GetForcedOut is true: once reset, the reason is null and copying it throws
     * NullPointerException.
     */
    protected String GetForcedOutReason() {
        return new String( sReasonForLogout );
    }

    // InBox maintenance
    protected boolean InBoxIsEmpty() {
        return( InBox.IsEmpty() );
    }

    protected boolean InBoxIsPending() {
        return( InBox.IsPending() );
    }

    /**
     * Stores the caller's object itself, not a copy, so later changes to msg show through
     * GetInBox.
     */
    protected void SetInBox( jDacsMessage msg ) {
        InBox = msg;
    }

    protected jDacsMessage GetInBox() {
        return( InBox );
    }

    // OutBox maintenance
    protected boolean OutBoxIsEmpty() {
        return( OutBox.IsEmpty() );
    }
    protected boolean OutBoxIsPending() {
        return( OutBox.IsPending() );
    }
    protected void SetOutBox( jDacsMessage msg ) {
        OutBox = msg;
    }
    protected jDacsMessage GetOutBox() {
        return( OutBox );
    }
}
