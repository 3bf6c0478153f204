/*
 * Holds one principal number, a handle and a progress state for a login (waiting for the reply,
 * completed, logged out). The handle starts at DACS_HANDLE_NOT_DEFINED (-1) until SetDacsHandle
 * stores a real one.
 */
package com.selnono.dacs;

final class jDacsPrincipalState
{
    //------------------------------- API ---------------------------------------

    /* Thread State */
    protected static final int UNKNOWN = 0;
    protected static final int WAITING_FOR_LOGIN_REPLY = 1;
    protected static final int LOGIN_COMPLETED = 2;
    protected static final int LOGOUT_COMPLETED = 3;
	
	/* Values */
	protected static final long DACS_HANDLE_NOT_DEFINED = -1;
	
    //------------------------------ Private -----------------------------------
	private Long lPrincipal;
	private Long lDacsHandle;
	private int State;

    //------------------------ Public Methods ----------------------------------

	/*
	 * public jDacsPrincipalState( Long lPrincipal )
	 * parameters
	 * 			Long lPrincipal
	 */
	public jDacsPrincipalState( Long Principal )
	{
		// A new Long is built from the argument's value; a null Principal throws
		// NullPointerException here.
		this.lPrincipal = new Long( Principal.longValue() );
		this.lDacsHandle = new Long( DACS_HANDLE_NOT_DEFINED );
		this.State = UNKNOWN;
	}
	
	protected long GetPrincipalValue( )
	{
		// The stored Long is unboxed to long on return.
		return lPrincipal;
	}

	protected long GetDacsHandleValue( )
	{
		return lDacsHandle;
	}	
	
	protected int GetState( )
	{
		return State;
	}

	protected void SetState( int NewState) 
	{
		this.State = NewState; 
	}
	
	protected void SetDacsHandle( Long NewDacsHandle )
	{
		this.lDacsHandle = new Long( NewDacsHandle.longValue() );
	}
	
}
