package com.selnono.dacs;

/**
  * jDacsUsageReason is used as a parameter with a number of calls to the DACS API, which defines why 
  * the API procedure is being called. 
  */
public final class jDacsUsageReason
{
  /**
   * Always between DO_USAGE_NEVER and DO_USAGE, because every constructor and setter keeps it in
   * that range.
   */
  private int lUsageReason;
  
  public static final int DO_USAGE_NEVER = 0;
  public static final int DO_USAGE_ONLY_IF_FAILURE = 1;
  public static final int DO_USAGE_ONLY_IF_SUCCESS = 2;
  public static final int DO_USAGE = 3;

  // Constructor - by default sets usage reason to always write usage
  public jDacsUsageReason()
  {
    lUsageReason = DO_USAGE; 
  }
  
  // Copy constructor
  public jDacsUsageReason( jDacsUsageReason _usageReason )
  {
    // The source instance was already range-checked, so no check is needed here. A null argument
    // throws NullPointerException.
    lUsageReason = _usageReason.GetUsageReason();
  }
  
  // Constructor
  public jDacsUsageReason( int lUsageReason ) throws jDacsException
  {
		// The bounds check relies on the four constants being consecutive, 0 to 3. A constant
		// added outside that span would be rejected.
		if( lUsageReason < DO_USAGE_NEVER || lUsageReason > DO_USAGE )
		{
			  // Invalid Usage Reason specified
        throw new jDacsException( "Invalid Usage Reason supplied", String.valueOf( jDacsResult.DACS_INVALID_PARAMETER ), String.valueOf( jDacsResult.DACS_INVALID_ARGUMENT ) );
		}
        
    this.lUsageReason = lUsageReason;
  }
  
  public void
  SetUsageReason( int lUsageReason ) throws jDacsException
  {
		// Same check as the constructor. If it throws, the previous value stays in place.
		if( lUsageReason < DO_USAGE_NEVER || lUsageReason > DO_USAGE )
		{
			  // Invalid Usage Reason specified
        throw new jDacsException( "Invalid Usage Reason supplied", String.valueOf( jDacsResult.DACS_INVALID_PARAMETER ), String.valueOf( jDacsResult.DACS_INVALID_ARGUMENT ) );
		}
    this.lUsageReason = lUsageReason;
  }
  
  public int
  GetUsageReason()
  {
    return lUsageReason;
  }
}
