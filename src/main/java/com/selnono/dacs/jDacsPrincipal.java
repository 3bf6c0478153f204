/*
 * Represents one user session on the DACS backplane and the entitlement and lookup calls made on
 * its behalf. Each instance takes the next principal number and registers a jDacsMailBox under it
 * in the static m_MailBox table; the first instance also starts the jDacsLib daemon thread. Login
 * and Logout put a request in the mailbox's out box, mark the in box pending and wait on the
 * mailbox monitor until another thread replaces it with a reply; State follows that reply. The
 * Verify and Lookup methods check their arguments, and the Verify methods also check the login
 * state, before calling static jDacsLib methods with the principal number, so Login must succeed
 * first. Properties, the mounted count and the global re-permission and force-logout flags are
 * static and shared by every instance under m_GlobalLock.
 */
package com.selnono.dacs;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Principals are used to encapsulate representations of interactive and
 * programmatic users of the DACS backplane.
 */
public final class jDacsPrincipal
{
    //--------------------------------- A P I ----------------------------------
	private final String Version = "BUILD-00006"; // DACS/Java API Version
	/**
	 * Passed as the ServiceType argument to VerifyGeneric and from there to
	 * jDacsLib._VerifyGeneric.
	 */
	protected static final int SUBSCRIPTION = 1;  // Subscription Service Type
	protected static final int PUBLICATION = 2;   // Publication Service Type
	
	/*
	 * Global Lock
	 */
    protected static Boolean m_GlobalLock = Boolean.FALSE;
    
    /*
     * jDacsPrincipal Properties List
     */
    protected static Hashtable m_Properties = new Hashtable();
    
    //-------------------------------- Private ---------------------------------
    private static final int UNKNOWN = 0;
    /**
     * The two values State takes in this class; it starts at NOT_MOUNTED.
     */
    private static final int NOT_MOUNTED = 1;
    private static final int MOUNTED = 2;

    /* Local (per jDacsPrincipal) */
    private String sUserName = null;
    /**
     * Identity of the last Login attempt; Login compares a new request against these, and Logout
     * clears them.
     */
    private String sPosition = null;
    /**
     * Application number, defaulting to 256 when a Login overload does not supply one.
     */
    private Integer iApplication = null;
    /**
     * Key of this instance's mailbox in m_MailBox, and the principal number passed to every
     * jDacsLib call.
     */
    private Long iPrincipal = null;
    /**
     * Becomes MOUNTED only on a LOGIN_SUCCESS reply; Logout, a failed or interrupted login and
     * forced-out detection in isUserLoggedIn set it back to NOT_MOUNTED.
     */
    private int State = NOT_MOUNTED;

    /* Global */
    private static Boolean m_jDacsLibRunning = Boolean.FALSE;
    /**
     * Created by the first constructor that finds m_jDacsLibRunning FALSE and then run on its own
     * daemon thread.
     */
    private static jDacsLib m_DacsLibThread = null;
    /**
     * Number of mounted principals; it is raised before a login reply arrives, lowered on failure,
     * logout or forced-out, and each decrement is guarded so it stays at zero or above.
     */
    private static Integer m_MountedPrincipals = new Integer(0);
    /**
     * Last principal number handed out; the constructor adds one before use, so the first instance
     * gets 1 and the second gets 2.
     */
    private static Long m_NextPrincipal = new Long( 0 );
    /**
     * Maps principal number to mailbox; the constructor adds the entry, and isUserLoggedIn (on
     * forced-out) and finalize remove it.
     */
    protected static Hashtable m_MailBox = new Hashtable();
    
   /*
	 * public jDacsResult Login ( jDacsUsageReason UsageReason,
	 * 					          String UserName
	 * 					        )
	 * 
	 * public jDacsResult Login ( jDacsUsageReason UsageReason,
	 * 					          String UserName,
	 * 					          Integer iApplication
	 * 					        )
	 * 					        
	 * public jDacsResult Login ( jDacsUsageReason UsageReason,
	 * 					          String UserName,
	 * 					          String sPosition
	 * 					        )
	 * 						        				         
	 * public  jDacsResult Login (jDacsUsageReason UsageReason,
	 *                            String UserName, 
	 *                            String sPosition, 
	 *                            Integer iApplication
	 *                            )
	 *                      
	 */	
    public  jDacsResult Login (	jDacsUsageReason UsageReason,
						       	String UserName
						    )
	{
		// Builds the position from the local host as "address/shortname" and passes it to the
		// String overload, which adds the default application.
		jDacsResult Result = new jDacsResult (); // Return Code
    	
    	try 
    	{
    		InetAddress ip = InetAddress.getLocalHost(); // OpenId
        	String OpenId = ip.getHostAddress();
        	String Hostname = ip.getHostName();
        	int i;
        	
        	// Keeps only the text before the first dot, so "ws1.corp" becomes "ws1"; a name that
        	// starts with a dot (i == 0) is kept whole.
        	if (((i=Hostname.indexOf ('.')) != -1) && (i > 0))
        		Hostname = Hostname.substring (0, i);
        	
            OpenId = OpenId + "/" + Hostname;
			
			// The three-argument String overload adds application 256 and calls the full Login.
			Result = Login (UsageReason,
							        UserName,
							        OpenId
		  			        );
    	}
    	catch (Exception Ex) {
    		// A host lookup failure or any exception from the delegated call becomes a FAILURE
    		// result instead of propagating.
    		Result.SetResult (jDacsResult.FAILURE, 
							   jDacsResult.DACS_FAULT,
							  jDacsResult.DACS_DENIED_USER_ACCESS,  
							  "Exception during\tlogin -\t" + Ex.getMessage());
    	}
        	
		return Result;
	}
    
    public  jDacsResult Login (	jDacsUsageReason UsageReason,
						       	String UserName,
						       	Integer iApplication
						    )
	{
		jDacsResult Result = new jDacsResult (); // Return Code
    	
    	try 
    	{
    		InetAddress ip = InetAddress.getLocalHost(); // OpenId
        	String OpenId = ip.getHostAddress();
        	String Hostname = ip.getHostName();
        	int i;
        	
        	if (((i=Hostname.indexOf ('.')) != -1) && (i > 0))
        		Hostname = Hostname.substring (0, i);
        	
            OpenId = OpenId + "/" + Hostname;
			
			// Goes straight to the full overload with the caller's application, so no default is
			// applied here.
			Result = Login (UsageReason,
							        UserName,
							        OpenId,
							        iApplication
		  			        );
    	}
    	catch (Exception Ex) {
    		Result.SetResult (jDacsResult.FAILURE, 
							   jDacsResult.DACS_FAULT,
							  jDacsResult.DACS_DENIED_USER_ACCESS,  
							  "Exception during login -\t" + Ex.getMessage());
    	}
        	
		return Result;
	}

    public  jDacsResult Login (	jDacsUsageReason UsageReason,
						       	String UserName,
						       	String OpenId
						    )
	{
		jDacsResult Result = new jDacsResult (); // Return Code
    	
        	
			// No application given, so 256 is used; the Result created above is replaced by the
			// delegate's result.
			Result = Login (UsageReason,
							        UserName,
							        OpenId,
							        new Integer (256)
		  			        );
    		
        	
		return Result;
	}
    
    public  jDacsResult Login (	jDacsUsageReason UsageReason,
						       	String UserName,
						       	String OpenId,
						       	Integer Application
						    )
	{
		jDacsResult Result = new jDacsResult (); // Return Code
		// The position sent in the login request defaults to OpenId as given.
		String Position = OpenId;
    	
        //-- empty position: use the local host address / name --
        if ((UserName != null) && (UserName.length() > 0) && (OpenId != null) && (OpenId.length() <= 0))
        {
        	// Only an empty OpenId with a non-empty user name is replaced by "address/shortname"
        	// of the local host; a null OpenId is left for the parameter checks below to reject.
        	try
        	{
        		InetAddress ip = InetAddress.getLocalHost();
        		String Hostname = ip.getHostName();
        		int i;
        		
        		if (((i=Hostname.indexOf ('.')) != -1) && (i > 0))
        			Hostname = Hostname.substring (0, i);
        		
        		Position = ip.getHostAddress() + "/" + Hostname;
        	}
        	catch (Exception Ex) {
        		Result.SetResult (jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_DENIED_USER_ACCESS, "Exception during login - " + Ex.getMessage());
        		// Returns before any state is touched, so the stored identity and State keep their
        		// previous values.
        		return Result;
        	}
        }
        
        //-- Parameter Checking --
        if ((UserName == null) || (UserName.length() <= 0))
        {
        	//-- invalid user name --
        	Result.SetResult (jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_DENIED_USER_ACCESS,  "Invalid User Name supplied");
        }
        else if (OpenId == null)
        {
        	//-- invalid OpenId supplied --
        	Result.SetResult (jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_DENIED_POSITION_ACCESS,  "Invalid Position supplied");
        }
        else if ((Application == null) || (Application.intValue() <= 0))
        {
        	//-- invalid application supplied --
        	Result.SetResult (jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_DENIED_APPLICATION_ACCESS,  "Invalid Application supplied");
        }
        else if ((UsageReason.GetUsageReason() < jDacsUsageReason.DO_USAGE_NEVER) || (UsageReason.GetUsageReason() > jDacsUsageReason.DO_USAGE))
        {
        	//-- invalid usage reason supplied --
        	Result.SetResult (jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_DENIED_USER_ACCESS,  "Invalid Usage Reason supplied");
        }
        else
        {
	        //-- Parameters pass parameter checking --
	            
	        /* is this login for same user name, position and application ?*/
	        if ((sUserName != null) && (sPosition != null) && (iApplication != null))
	        {
	            // When a different user, position or application replaces a mounted login, that
	            // session is logged out first; the same triple keeps the existing mount. The
	            // checks above run first in order (user name, null OpenId, application <= 0, usage
	            // reason outside DO_USAGE_NEVER..DO_USAGE), and the first failure ends Login.
	            if (!((sUserName.equals (UserName)) && 
	            	 (sPosition.equals (Position)) &&
	            	 (iApplication.equals (Application))))
	            {
	                /* login for another user */
	                if (State == MOUNTED)
	                    Logout ();
	            }
	        }
	            
	        // The new identity is stored before the mount attempt, so a later Login compares
	        // against it even if this attempt fails.
	        sUserName = UserName;
	        sPosition = Position;
	        iApplication = Application;
	        		
	        // Reached while mounted only when the identity matched, because a differing identity
	        // was logged out above; success is returned without any messaging.
	        if (State == MOUNTED)
	        {
	        	//-- Already Logged On --
	        	 Result.SetResult (jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "Successful User Login");
	        }
	        else
	        {
	            jDacsMailBox MailBox = null; // Thread Mailbox
	            jDacsMessage In;
	            jDacsMessage Out;
	            
	            // m_MailBox is shared with the constructor, finalize and isUserLoggedIn, so the
	            // lookup is made under the global lock.
	            synchronized (m_GlobalLock)
	            {
	                /* locate out mail box */
	                MailBox = (jDacsMailBox)m_MailBox.get (iPrincipal);
	                // With no mailbox registered, for example after isUserLoggedIn removed it on a
	                // forced-out, the identity is cleared and a failure is returned.
	                if (MailBox == null)
                	{
                    	//-- panic cannot find mailbox --
                    	Result.SetResult (jDacsResult.FAILURE, 
						   							 jDacsResult.DACS_FAULT,
						   							 jDacsResult.DACS_DENIED_USER_ACCESS,  
						   							 "Invalid internal jDacsPrincipal state");
                    	
                    	this.sUserName = null;
                    	this.sPosition = null;
                    	this.iApplication = null;
                    	this.State = NOT_MOUNTED;
                    	
	                    return Result;
                    }

	            }
	                
	            // The mailbox monitor is held for the whole exchange; wait() releases it so the
	            // replying side can change the in box and notify.
	            synchronized (MailBox)
	            {
                	// The requested usage reason is stored in the mailbox along with the login
                	// request.
                	MailBox.SetDoLoginUsage(UsageReason.GetUsageReason());
                	
	                In = new jDacsMessage();
	                Out = new jDacsMessage();
	                // The request carries the position chosen above, which may be the host-derived
	                // one instead of the OpenId argument.
	                Out.SetLogin (UserName, Position, Application);
	            
	                MailBox.SetOutBox (Out);
    				
    				// A pending in box marks the request as outstanding; the loop below ends only
    				// when the in box is neither empty nor pending.
    				In.SetPending();
            		MailBox.SetInBox(In);
                	
	                synchronized (jDacsPrincipal.class)
	                {
	                    // Counted as mounted before the reply arrives; the failure and interrupt
	                    // branches below undo this.
	                    m_MountedPrincipals = new Integer (m_MountedPrincipals.intValue()+1);
	                }
	                
	                try 
	                {
	                    while (true)
	                    {
	                        // The condition is re-checked after every wakeup, so a notify that
	                        // leaves the in box empty or pending does not end the wait.
	                        if (MailBox.InBoxIsEmpty())
	                            MailBox.wait();
	                        else if (MailBox.InBoxIsPending())
	                            MailBox.wait();
	                        else
	                            // request processed
	                            break;
	                    }
	                        
	                    In = MailBox.GetInBox();
	                     
	                    // Only LOGIN_SUCCESS mounts the principal; every other reply type is
	                    // handled as a failure.
	                    if (In.GetMessageType() == jDacsMessage.LOGIN_SUCCESS)
	                    {
	                    	Result.SetResult (jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "Successful User Login");
	                        State = MOUNTED;
	
	                    }
	                    else
	                    {
	                        // A failure reply carries its text in argument 0 and the error type
	                        // and code as decimal strings in arguments 1 and 2; a non-numeric
	                        // argument makes parseInt throw NumberFormatException out of Login.
	                        Result.SetResult (jDacsResult.FAILURE, 
							    						   Integer.parseInt (In.GetMessageArgv (1)),
							    	  		             Integer.parseInt (In.GetMessageArgv (2)),
							    	  					 In.GetMessageArgv (0)); 
	                        
	                        State = NOT_MOUNTED;
	                        
	                        // Fresh empty messages and DO_USAGE_NEVER return the mailbox to its
	                        // idle form so a later attempt starts clean.
	                        In = new jDacsMessage();
		                    Out = new jDacsMessage();
		                    MailBox.SetOutBox (Out);
		                    MailBox.SetInBox(In);
		                   
		                    MailBox.SetDoLoginUsage(jDacsUsageReason.DO_USAGE_NEVER);
		                    
	                        synchronized (jDacsPrincipal.class)
	                        {
	                            if (m_MountedPrincipals.intValue() > 0)
	                                m_MountedPrincipals = new Integer (m_MountedPrincipals.intValue()-1);
	                        }
	                    }
	                }
	                catch (InterruptedException Ex) 
	                {
	                    // An interrupt during the wait gets the same reset and count decrement as
	                    // a failure reply, and the result reports DACS_FAULT.
	                    State = NOT_MOUNTED;
	
	                    In = new jDacsMessage();
	                    Out = new jDacsMessage();
	                    MailBox.SetOutBox (Out);
	                    MailBox.SetInBox(In);
	                    MailBox.SetDoLoginUsage(jDacsUsageReason.DO_USAGE_NEVER);
	                    
	                    synchronized (jDacsPrincipal.class)
	                    {
	                        if (m_MountedPrincipals.intValue() > 0)
	                            m_MountedPrincipals = new Integer (m_MountedPrincipals.intValue()-1);
	                    }
	                    
	                    Result.SetResult (jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_DENIED_USER_ACCESS, "Exception during\tlogin -\t" + Ex.getMessage());
	                   
	                }
	        	}
	        }
	            
        }
    
		return Result;
	}

	
	/*
	 * public jDacsResult Logout ( void )
	 */				        
    public  jDacsResult Logout ( )
	{
        jDacsResult Result = new jDacsResult (); // Return Code
	    
	    //-- always clear out user / addr / app name --
	    sUserName = null;
        // The identity is cleared even when not mounted, so the next Login is never compared
        // against an old identity.
        sPosition = null;
        iApplication = null;

	    // Nothing is sent when not mounted; the call still reports success.
	    if (State == NOT_MOUNTED)
	    {
	    	//-- specified jDacsPrincipal not mounted --
	        Result.SetResult (jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "Successful User Logout");
	    }
	    else
	    {
    	    jDacsMailBox MailBox = null; // Thread Mailbox
	        jDacsMessage In;
	        jDacsMessage Out;
	            
	        synchronized (m_GlobalLock)
	        {
	            /* locate out mail box */
	            MailBox = (jDacsMailBox)m_MailBox.get (iPrincipal);
	            // With no mailbox registered, the mounted count is lowered and success is returned
	            // without sending a request.
	            if (MailBox == null)
	            {
	                /* no mailbox for this principal */
		            synchronized (jDacsPrincipal.class)
	                {
	                    if (m_MountedPrincipals.intValue() > 0)
	                        m_MountedPrincipals = new Integer (m_MountedPrincipals.intValue()-1);
	                }
	
	                Result.SetResult (jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "Successful User Logout");
	                return Result;
	            }
	        }
	            
	        // Both flags are cleared under the mailbox monitor before the logout request is
	        // posted.
	        synchronized (MailBox)
	        {
	            /* Reset RePermission flag */
	            MailBox.ResetRePermission();
	                
	            /* Reset Forced out flag */
	            MailBox.ResetForcedOut();
	                
	            // The existing message objects are reused: the out box is turned into a logout
	            // request and the in box is marked pending.
	            Out = MailBox.GetOutBox();
	            In = MailBox.GetInBox();
	            
	            Out.SetLogout();
	            MailBox.SetOutBox(Out);
	             
	            In.SetPending();
	            MailBox.SetInBox(In);
	                
	            // Same wait protocol as Login: wait until the in box is neither empty nor pending.
	            while (true)
	            {
	                try 
	                {
    	                if (MailBox.InBoxIsEmpty())
    	                    MailBox.wait();
    	                else if (MailBox.InBoxIsPending())
    	                    MailBox.wait();
    	                else
    	                    // request processed
    	                    break;
	                }
	                catch (InterruptedException Ex) 
	                {
	                    // After an interrupt the loop ends with this failure, and the boxes and
	                    // State are reset below as on every other path.
		                Result.SetResult (jDacsResult.FAILURE, 
							jDacsResult.DACS_FAULT,
							jDacsResult.DACS_E_INTR,
							"Exception during\tlogout - " + Ex.getMessage());
		                
		                break;
	                }
	            }
	                
	            // The reply content does not affect the result; only an interrupt turns it into a
	            // failure.
	            In = MailBox.GetInBox();
	            
	            // The boxes are then reset so a later Login starts from empty messages.
	            State = NOT_MOUNTED;
	            
	            In = new jDacsMessage();
	            Out = new jDacsMessage();
	            MailBox.SetOutBox (Out);
	            MailBox.SetInBox(In);
		                
	            // NOT_SET means the wait was not interrupted, so the logout is reported as
	            // successful.
	            if (Result.GetResultVal() == jDacsResult.NOT_SET)
	            	Result.SetResult (jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "Successful User Logout");
	        }
	            
	        // The mounted count is lowered outside the mailbox monitor, after the boxes have been
	        // reset.
	        synchronized (jDacsPrincipal.class)
	        {
	            if (m_MountedPrincipals.intValue() > 0)
	                m_MountedPrincipals = new Integer (m_MountedPrincipals.intValue()-1);
	        }
	    }
	    
	    return Result;
	}

	//--------------------------------------------------------------------------
	
	/*
	 * public  jDacsResult VerifySubscription ( String Service )
	 * throws jDacsException, jDacsLoginException
	 */	
	public jDacsResult VerifySubscription ( String Service )
			throws jDacsException, jDacsLoginException
	{
		// Checks a subscription with no position and no authentication data; VerifyGeneric forces
		// the usage reason to DO_USAGE_NEVER anyway because the position is empty.
		jDacsResult Result = new jDacsResult (); // Return Code
		jDacsUsageReason UsageReason = new jDacsUsageReason( jDacsUsageReason.DO_USAGE_NEVER );
		
		try {
			Result = this.VerifyGeneric(UsageReason,	
					SUBSCRIPTION,      
					Service,         
					null,            
					null);         
		} catch (jDacsException Ex) {
			// Both exception types are rethrown unchanged; the catch blocks do not alter them.
			throw Ex;
		} catch (jDacsLoginException Ex) {
			throw Ex;
		}

		return Result;
	}
	
	/*
	 * public  jDacsResult VerifySubscription ( String Service, String OpenId )
	 * throws jDacsException, jDacsLoginException
	 */	
	public jDacsResult VerifySubscription( String Service, String OpenId )
			throws jDacsException, jDacsLoginException
	{
		jDacsResult Result = new jDacsResult (); // Return Code
		// Like the single-argument form but with a position; the usage reason is still
		// DO_USAGE_NEVER.
		jDacsUsageReason UsageReason = new jDacsUsageReason( jDacsUsageReason.DO_USAGE_NEVER );
		
		try {
			Result = this.VerifyGeneric(UsageReason,	
					SUBSCRIPTION,      
					Service,         
					OpenId,            
					null);         
		} catch (jDacsException Ex) {
			throw Ex;
		} catch (jDacsLoginException Ex) {
			throw Ex;
		}

		return Result;
	}
	
	/*
	 * public  jDacsResult VerifySubscription ( String Service, byte[] AuthInfo)
	 * throws jDacsException, jDacsLoginException
	 */	
	public jDacsResult VerifySubscription( String Service, byte[] AuthInfo)
			throws jDacsException, jDacsLoginException
	{
		jDacsResult Result = new jDacsResult (); // Return Code
		// Passes authentication data with no position; an empty array is turned into null by
		// VerifyGeneric.
		jDacsUsageReason UsageReason = new jDacsUsageReason( jDacsUsageReason.DO_USAGE_NEVER );
		
		try {
			Result = this.VerifyGeneric(UsageReason,	
					SUBSCRIPTION,      
					Service,         
					null,            
					AuthInfo);         
		} catch (jDacsException Ex) {
			throw Ex;
		} catch (jDacsLoginException Ex) {
			throw Ex;
		}

		return Result;
	}
	
	/*
	 * public  jDacsResult VerifySubscription( jDacsUsageReason UsageReason, 
	 *		 		 						 	String Service,
	 *							 				String OpenId,
	 *							 				byte[] AuthInfo )
	 *		 throws jDacsException, jDacsLoginException
	 */
	public jDacsResult VerifySubscription (jDacsUsageReason UsageReason,	
			String Service,      
			String OpenId,         
			byte[] AuthInfo)
			throws jDacsException, jDacsLoginException
	{
		// The only subscription form that forwards the caller's usage reason, which VerifyGeneric
		// lowers to DO_USAGE_NEVER when the trimmed OpenId is empty.
		jDacsResult Result = new jDacsResult (); // Return Code
		
		try {
			Result = this.VerifyGeneric(UsageReason,	
					SUBSCRIPTION,      
					Service,         
					OpenId,            
					AuthInfo);         
		} catch (jDacsException Ex) {
			throw Ex;
		} catch (jDacsLoginException Ex) {
			throw Ex;
		}

		return Result;
	}
	
	/*
	 * public  jDacsResult VerifySubscriptionByParent( jDacsUsageReason UsageReason, 
	 *											String ParentService,
	 *											String OpenId,
	 *											byte[] AuthInfo,
	 *											Vector SubscriptionList);
	 */
	public  jDacsResult VerifySubscriptionByParent( jDacsUsageReason UsageReason, 
			String ParentService,
			String OpenId,         
			byte[] AuthInfo,
			Vector SubscriptionList)
	  throws jDacsException, jDacsLoginException
	{
		// Checks run in this order: parent service, login state, usage reason; the list is cleared
		// only after all of them pass.
		jDacsResult Result = new jDacsResult (); // Return Code
		// URSN is the object adjusted below, built from the caller's UsageReason.
		jDacsUsageReason URSN = new jDacsUsageReason(UsageReason);
		String Position;


		//-- check parent service supplied is valid --
		if ((ParentService == null) || (ParentService.length() <= 0))
		{
			throw new jDacsException ("Access Denied: Invalid Parent Service supplied", 
		  		 Integer.toString (jDacsResult.DACS_INVALID_PARAMETER),
				 Integer.toString (jDacsResult.DACS_INVALID_ARGUMENT));
		}

		//-- make sure we have a valid opendid string --
		if (OpenId == null)
		{
			//-- Nothing came in - make it empty --
			Position = "";
		}
		else
		{
			// Surrounding whitespace is removed, so an OpenId of "  " counts as no position.
			Position = OpenId.trim();
		}

		//-- no position supplied --
		if (Position.length() == 0)
		{
			//-- usage reason must be unspecified --
			URSN.SetUsageReason (jDacsUsageReason.DO_USAGE_NEVER);
		}

		//-- Check to see if we are actually logged in and believe  it --
		if (isUserLoggedIn() != true)
		{
			//-- Cannot return any result to caller -> No login --
			throw new jDacsLoginException ("Access Denied: User not logged in");
		}

		//-- check that UR string is valid --
		if ((URSN.GetUsageReason() < jDacsUsageReason.DO_USAGE_NEVER) || 
			(URSN.GetUsageReason() > jDacsUsageReason.DO_USAGE))
		{
			// Reached only when logged in, so a caller that is not logged in gets
			// jDacsLoginException even with a bad usage reason.
			throw new jDacsException ("Access Denied: Invalid Usage Reason supplied", 
									Integer.toString(jDacsResult.DACS_INVALID_PARAMETER), 
									Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
		}
		
		// A null list is passed through as is; a non-null one is emptied so it holds only what
		// this call adds.
		if (SubscriptionList != null)
			SubscriptionList.removeAllElements();

		// The result comes straight from the library call, keyed by this principal number.
		return jDacsLib._VerifySubscriptionByParent(iPrincipal,
												   URSN.GetUsageReason(),
												   ParentService,
												   Position,
												   AuthInfo,
												   SubscriptionList);
	}
	
	
	// =========================================================================
	// Service Entitlement Checking 
	// =========================================================================
	
	/*
	 * public  jDacsResult VerifyPublication (String Service)
	 * throws jDacsException, jDacsLoginException
	 */	
	public  jDacsResult VerifyPublication (String Service)
			throws jDacsException, jDacsLoginException
	{
		// Checks a publication with no position or authentication data, so the usage reason is
		// DO_USAGE_NEVER.
		jDacsResult Result = new jDacsResult (); // Return Code
		jDacsUsageReason UsageReason = new jDacsUsageReason( jDacsUsageReason.DO_USAGE_NEVER );
		
		try {
			Result = this.VerifyGeneric(UsageReason,	
										PUBLICATION,      
										Service,         
										null,            
										null);         
		} catch (jDacsException Ex) {
			throw Ex;
		} catch (jDacsLoginException Ex) {
			throw Ex;
		}

		return Result;
	}
	
	/*
	 * public  jDacsResult VerifyPublication ( jDacsUsageReason UsageReason,
							 String Service,
							 String OpenId )
							 throws jDacsException, jDacsLoginException
	 */	
	public  jDacsResult VerifyPublication (jDacsUsageReason UsageReason,	
			String Service,      
			String OpenId)
			throws jDacsException, jDacsLoginException
	{
		// Forwards the caller's usage reason and position but no authentication data.
		jDacsResult Result = new jDacsResult (); // Return Code
		
		try {
			Result = this.VerifyGeneric(UsageReason,	
					PUBLICATION,      
					Service,         
					OpenId,            
					null);         
		} catch (jDacsException Ex) {
			throw Ex;
		} catch (jDacsLoginException Ex) {
			throw Ex;
		}

		return Result;
	}
	
	
	/*
	 * private jDacsResult VerifyGeneric ( jDacsUsageReason UsageReason,
	 * 								       int ServiceType,
	 * 								       String Service,
	 * 								       String OpenId,
	 * 								       byte[] AuthInfo)
	 * 								       throws jDacsException, jDacsLoginException
	 */
	private jDacsResult VerifyGeneric ( jDacsUsageReason UsageReason,	
			int ServiceType,      
			String Service,         
			String OpenId,            
			byte[] AuthInfo)
			throws jDacsException, jDacsLoginException
{
	// Validates in this order: service name, position, authentication data, login state, usage
	// reason. Example: OpenId "  " with DO_USAGE trims to "", so DO_USAGE_NEVER is what reaches
	// the library.
	jDacsResult Result = new jDacsResult (); // Return Code
	// URSN is the object changed below, built from the caller's UsageReason.
	jDacsUsageReason URSN = new jDacsUsageReason(UsageReason);
	String Position;
	
	//-- check service name supplied is valid --
    if ((Service == null) || (Service.length() == 0))
    {
    	throw new jDacsException ("Access Denied: Invalid Service Name supplied", 
    		 Integer.toString (jDacsResult.DACS_INVALID_PARAMETER),
   			 Integer.toString (jDacsResult.DACS_INVALID_ARGUMENT));
    }
    
    //-- make sure we have a valid opendid string --
    if (OpenId == null)
    {
    	//-- Nothing came in - make it empty --
    	Position = "";
    }
    else
    {
    	// Whitespace is trimmed here, so the library receives the trimmed position.
    	Position = OpenId.trim();
    }
    
    //-- no position supplied --
    if (Position.length() == 0)
    {
    	//-- usage reason must be unspecified --
    	URSN.SetUsageReason (jDacsUsageReason.DO_USAGE_NEVER);
    }
    
    //-- check the auth info is not the empty array --
    if ((AuthInfo != null) && (AuthInfo.length == 0))
    	AuthInfo = null; 
    
    //-- Check to see if we are actually logged in and believe  it --
    if (isUserLoggedIn() != true)
    {
    	//-- not logged in - can not return any result to caller --
    	throw new jDacsLoginException ("Access Denied: User not logged in");
    }

    //-- check that UR string is valid --
    if ((URSN.GetUsageReason() < jDacsUsageReason.DO_USAGE_NEVER) || 
        (URSN.GetUsageReason() > jDacsUsageReason.DO_USAGE))
    {
        	// Throws jDacsException instead of returning a FAILURE result, unlike Login's
        	// parameter checks.
        	throw new jDacsException ("Access Denied: Invalid Usage Reason supplied", 
						Integer.toString(jDacsResult.DACS_INVALID_PARAMETER), 
						Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
    }
    
    // The library call receives the principal number, the service type constant and the adjusted
    // usage reason and position.
    return jDacsLib._VerifyGeneric (iPrincipal, 
										  ServiceType,
										  URSN.GetUsageReason(),
										  Service,
										  Position,
										  AuthInfo);
}

	
	//--------------------------------------------------------------------------
	
	
	/*
	 * public jDacsResult LookupServiceQoS ( String sService,
	 *								        Vector MQosVec
	 *								        )
	 */							        				         
	public  jDacsResult LookupServiceQoS (	String Service,
			Vector MandatoryQoS
	)
		throws jDacsException
	{
		// Resolves the name with LookupServiceID, then uses the numeric overload; a failure in
		// either step is rethrown as a new jDacsException with the same message, error type and
		// error code.
		jDacsResult Result = new jDacsResult(); // Return Code
		
		// The QoS vector is checked before the service name is resolved.
		if (MandatoryQoS == null)
		{
			throw new jDacsException ("Invalid QoS Vector supplied", 
					  Integer.toString (jDacsResult.DACS_INVALID_PARAMETER),
					  Integer.toString (jDacsResult.DACS_INVALID_ARGUMENT));
		}
		
		try
		{
			Result = this.LookupServiceQoS (this.LookupServiceID(Service),
					MandatoryQoS);
		}
		catch (jDacsException Ex)
		{
			jDacsResult Res = Ex.getResult();
			throw new jDacsException (Ex.getMessage(), 
	  				  Integer.toString (Res.GetErrorTypeVal()),
					  Integer.toString (Res.GetErrorCodeVal()));
				
		}
		
		return Result;
	}
	
	/*
	 * public jDacsResult LookupServiceQoS ( int iService,
	 * 								         Vector MQosVec
	 * 								        )
	 */		
	public  jDacsResult LookupServiceQoS (	int iService,
			Vector MandatoryQoS
			)
					throws jDacsException
	{
		// The library lookup is by service number alone; no principal number or login state is
		// involved.
		jDacsResult Result = new jDacsResult(); // Return Code
		
		if (MandatoryQoS == null)
		{
			throw new jDacsException ("Invalid QoS Vector supplied", 
					  Integer.toString (jDacsResult.DACS_INVALID_PARAMETER),
					  Integer.toString (jDacsResult.DACS_INVALID_ARGUMENT));
		}
		
		try
		{
			Result = jDacsLib._LookupServiceIDQoS (iService,
					MandatoryQoS);
		}
		catch (jDacsException Ex)
		{
			jDacsResult Res = Ex.getResult();
			throw new jDacsException (Ex.getMessage(), 
	  				  Integer.toString (Res.GetErrorTypeVal()),
					  Integer.toString (Res.GetErrorCodeVal()));
				
		}
		
		return Result;
	}

	/*
	 * public int LookupServiceID (String sService)
	 */	
	public int LookupServiceID (String Service)
       throws jDacsException
	{
		// Resolves a name to its service number; the library returns 0 for an unknown name and
		// fills Result with the error type and code used in the exception.
		int iServiceID = 0;
		jDacsResult Result = new jDacsResult(); // Return Code
		
		//-- generate lookup for service id --
		if ((Service != null) && (Service.length() > 0))
		{
    		iServiceID = jDacsLib._LookupServiceID(Service, Result);
    		if (iServiceID == 0)
    		{
    			throw new jDacsException ("Cannot lookup supplied Service Name (" + 
    									Service + ")", 
    									Integer.toString (Result.GetErrorTypeVal()),
    									Integer.toString (Result.GetErrorCodeVal()));
    		}
		}
		else
		{
			throw new jDacsException ("Invalid Service Name supplied", 
									 Integer.toString(jDacsResult.DACS_INVALID_PARAMETER),
  									 Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
		}
		
		return iServiceID;
	}
	
	
	/*
	* public String LookupServiceName (int iService)
	*/
	public String LookupServiceName (int iService)
		 throws jDacsException
	{
		// Service numbers start at 1, so zero and negative values are rejected before the library
		// is called.
		String Service = "";
		jDacsResult Result = new jDacsResult(); // Return Code
		
		if ( iService < 1 )
		{
			throw new jDacsException ("Invalid Service ID supplied", 
									 Integer.toString(jDacsResult.DACS_INVALID_PARAMETER),
				   					 Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
		}
		
	    Service = jDacsLib._LookupServiceName(iService, Result);
	    if (Service == "")
	    {
	    	throw new jDacsException ("Cannot lookup supplied Service ID (" + iService + ")", 
							    Integer.toString(Result.GetErrorTypeVal()),
	    						Integer.toString(Result.GetErrorCodeVal()));
	    }
	    
	    return Service;
	}
	
	/*
	 * public jDacsResult LookupSubscriptionList ( String Service,
	 *								                Vector SubscriptionVec // out )
	 */
	public jDacsResult LookupSubscriptionList ( String Service,
            								    Vector SubscriptionList // out
                                            ) 
    throws jDacsException 
    {
		// The caller's list is emptied before the name is resolved, so it is empty if the lookup
		// throws.
		jDacsResult Result = new jDacsResult(); // Return Code
		
		SubscriptionList.removeAllElements();
		
		try 
		{
			Result = this.LookupSubscriptionList(this.LookupServiceID (Service), SubscriptionList);
		}
		catch (jDacsException Ex)
		{
			jDacsResult Res = Ex.getResult();
			throw new jDacsException (Ex.getMessage(), 
		  				  Integer.toString (Res.GetErrorTypeVal()),
		  				  Integer.toString (Res.GetErrorCodeVal()));
		}
		
		return Result;
    }
	
	/*
	 * public jDacsResult LookupSubscriptionList ( int iService,
	 * 								           Vector SubscriptionVec // out )
	 */
	public jDacsResult LookupSubscriptionList ( int Service,
            									Vector SubscriptionList // out
                                            ) throws jDacsException 
    {
		jDacsResult Result = new jDacsResult(); // Return Code
		
		// The numeric overload checks the list for null before emptying it; the String overload
		// calls removeAllElements before reaching this check.
		if (SubscriptionList == null)
		{
			throw new jDacsException ("Invalid Subscription Vector supplied", 
					  Integer.toString (jDacsResult.DACS_INVALID_PARAMETER),
					  Integer.toString (jDacsResult.DACS_INVALID_ARGUMENT));
		}

		SubscriptionList.removeAllElements();
		
		// Fills the caller's list with the subscriptions the library finds for this principal and
		// service.
		Result = jDacsLib._LookupSubscriptionList (iPrincipal, Service, SubscriptionList);
			
		return Result;
    }
	
	/*
	 * public jDacsResult LookupPEList ( String sService,
	 * 								     String Position,
	 * 								     Vector PeVec )
	 */										
	public jDacsResult LookupPEList (	String Service,
                            			String OpenId,
    									Vector PeList
                                   	) throws jDacsException 
    {
		// Resolves the name and delegates to the numeric overload, rebuilding any exception with
		// the same message, error type and code.
		jDacsResult Result = new jDacsResult(); // Return Code
		
		PeList.removeAllElements();
		
		try 
		{
			Result = this.LookupPEList(this.LookupServiceID (Service), OpenId, PeList);
		}
		catch (jDacsException Ex)
		{
			jDacsResult Res = Ex.getResult();
			throw new jDacsException (Ex.getMessage(), 
	    				  Integer.toString (Res.GetErrorTypeVal()),
	    				  Integer.toString (Res.GetErrorCodeVal()));
		}
		
		return Result;
    }
	
	/*
	 * public jDacsResult LookupPEList ( int iService,
	 * 						       String Position,
	 * 						       Vector PeVec )
	 */										
	public jDacsResult LookupPEList (	int Service,
                            			String OpenId,
    									Vector PeList
                                   	) throws jDacsException 
    {
		jDacsResult Result = new jDacsResult(); // Return Code
		
		if (PeList == null)
		{
			throw new jDacsException ("Invalid PE Vector supplied", 
					  Integer.toString (jDacsResult.DACS_INVALID_PARAMETER),
					  Integer.toString (jDacsResult.DACS_INVALID_ARGUMENT));
		}
		
		PeList.removeAllElements();
		
		String Position;
		// A null position becomes ""; unlike VerifyGeneric the value is not trimmed.
		if (OpenId == null)
			Position = "";
		else
			Position = OpenId;
	
		
		// The library fills the caller's list with the entries found for this principal, service
		// and position.
		Result = jDacsLib._LookupPEList (iPrincipal, Service, Position, PeList);
			
		return Result;
    }
	
	//--------------------------------------------------------------------------
	
	/*
	 * public final boolean TestRePermission ( void )
	 */
	public final boolean TestRePermission () 
	{
		// Returns false unless mounted and a mailbox is registered; the flag itself lives on the
		// mailbox.
		boolean RePermission = false;
		
		synchronized (m_GlobalLock)
		{
			if (State == MOUNTED)
			{
		    	jDacsMailBox MailBox = (jDacsMailBox)m_MailBox.get (iPrincipal); // Thread Mailbox
		    	if (MailBox != null)
		    		RePermission = MailBox.GetRePermission ();
			}
		}

		return (RePermission);
	}
	
	/*
	 * public final void ResetRePermission ( void )
	 */
	public final void ResetRePermission ( ) 
	{
		synchronized (m_GlobalLock) 
		{
			// When not mounted, nothing is reset.
			if (State == MOUNTED) 
			{
				jDacsMailBox MailBox = (jDacsMailBox)m_MailBox.get (iPrincipal); // Thread Mailbox
    			if (MailBox != null)
    				MailBox.ResetRePermission ();
			}
		}	
	}
	
	/*
	 * public static boolean GlobalTestRePermission ( )
	 */
	public static boolean GlobalTestRePermission ( )
	{
	    boolean ReturnValue;
	    
	    synchronized (m_GlobalLock)
	    {
	        // Global flags are static on jDacsMailBox and cover every principal, not only this
	        // instance.
	        ReturnValue = jDacsMailBox.GetGlobalRePermission ();
	    }
	    
	    return (ReturnValue);
	}
	
	/*
	 * public static void GlobalResetRePermission ( void )
	 */
	public static void GlobalResetRePermission ( )
	{
	    synchronized (m_GlobalLock)
	    {
	    	jDacsMailBox.ResetGlobalRePermission ();
	    }
	}
	
	/*
	 * public static boolean GlobalTestForceLogout ( void )
	 */
	public static boolean GlobalTestForceLogout ( )
	{
	    boolean ReturnValue;
	    
	    synchronized (m_GlobalLock)
	    {
	        ReturnValue = jDacsMailBox.GetGlobalForceLogout ();
	    }
	    
	    return (ReturnValue);
	}
	
	/*
	 * public static void GlobalResetForceLogout ( void )
	 */
	public static void GlobalResetForceLogout ( )
	{
	    synchronized (m_GlobalLock)
	    {
	    	jDacsMailBox.ResetGlobalForceLogout ();
	    }
	}
	
	//--------------------------------------------------------------------------
	
	/*
	 * public final boolean isUserLoggedIn ( void )
	 */
	public final boolean isUserLoggedIn ( )
	{
		// Reports true only when mounted, registered and not forced out. A forced-out mailbox
		// unmounts the principal, removes its mailbox and lowers the count, so a later Login on
		// this instance finds no mailbox and fails.
		boolean LoggedIn = false;
		
		synchronized (m_GlobalLock)
		{
			if (State == MOUNTED)
			{
	    		jDacsMailBox MailBox = (jDacsMailBox)m_MailBox.get (iPrincipal); // Thread Mailbox
		    	if (MailBox != null)
		    	{
		            if (MailBox.GetForcedOut())
		            {
		                State = NOT_MOUNTED;
		                m_MailBox.remove (iPrincipal);
		                
			            synchronized (jDacsPrincipal.class)
			            {
			                if (m_MountedPrincipals.intValue() > 0)
			                    m_MountedPrincipals = new Integer (m_MountedPrincipals.intValue()-1);
			            }
		            }
			        else
			        	LoggedIn = true;
		    	}
			}
		}
	
		return LoggedIn;
	}
	
	//--------------------------------------------------------------------------
	
	/*
	 * public static String getProperty ( String sPropertyName)
	 */
	public static String getProperty ( String Name ) throws jDacsException
	{
		// Returns null for a name that was never set or was removed.
		String Value = null;	
		
		if ((Name == null) || (Name.length() <= 0))
			throw new jDacsException ("Invalid Property name supplied", 
					  Integer.toString (jDacsResult.DACS_INVALID_PARAMETER),
					  Integer.toString (jDacsResult.DACS_INVALID_ARGUMENT));
		
		Value = (String)m_Properties.get (Name);
		
		return(Value);
	}
	
	/*
	 * public static boolean setProperty ( String sPropertyName, String PropertyValue )
	 */
	public static boolean setProperty ( String Name, String Value ) throws jDacsException
	{
		// A null or empty value removes the property; returns true whenever no exception is
		// thrown.
		boolean Result = false;
		
		if ((Name == null) || (Name.length() <= 0))
			throw new jDacsException ("Invalid Property name supplied", 
									Integer.toString (jDacsResult.DACS_INVALID_PARAMETER),
									Integer.toString (jDacsResult.DACS_INVALID_ARGUMENT));
		if ((Value == null) || (Value.length() <= 0))
		{
			m_Properties.remove (Name); // remove property
			Result = true;
		}
		else 
		{
			// An existing entry is removed, then the new value is stored under the same name.
			if (m_Properties.containsKey (Name))
	        {
	            m_Properties.remove (Name);
	            m_Properties.put (Name, Value);
	            Result = true;
	        }
	        else
	        {
	            m_Properties.put (Name, Value);
	            Result = true;
	        }
		}

		return(Result);		
	}

	//--------------------------------------------------------------------------
	
	//--------------------------  Public Constructor  --------------------------
	/*
	 * public jDacsPrincipal ( void ) throws jDacsException
	 */
	public jDacsPrincipal ()  throws jDacsException
	{
	    // Everything runs under the global lock, so principal numbers are unique and only one
	    // constructor starts the library thread.
	    synchronized (m_GlobalLock)
	    {
        	String Version;
        	
	    	/* allocate a principal value */
	    	m_NextPrincipal = new Long (m_NextPrincipal.longValue() + 1);
	    	// The shared counter object itself is stored; a later constructor replaces the static
	    	// field with a new Long and leaves this value unchanged.
	    	iPrincipal = m_NextPrincipal;
	        
            // The mailbox starts with empty in and out boxes and is registered before the library
            // thread starts or the version is checked.
            jDacsMailBox MailBox = new jDacsMailBox();
            jDacsMessage In;
            jDacsMessage Out;
            
            In = new jDacsMessage();
            Out = new jDacsMessage();

            MailBox.SetOutBox (Out);
            MailBox.SetInBox (In);
            
            m_MailBox.put (iPrincipal, MailBox);
            
	        // Only the first constructor starts the thread; if creating jDacsLib throws, the flag
	        // stays FALSE so the next constructor tries again, and this instance's mailbox entry
	        // remains in the table.
	        if (m_jDacsLibRunning == Boolean.FALSE)
            	{
            	try
            	{
            		m_DacsLibThread = new jDacsLib (this);
            	}
            	catch (jDacsException Ex) 
            	{
            		jDacsResult Result = Ex.getResult();
            		// The library exception is rebuilt with the same message, error type and code.
            		throw new jDacsException (Ex.getMessage(), 
			  				  				  Integer.toString (Result.GetErrorTypeVal()),
			  								  Integer.toString (Result.GetErrorCodeVal()));
				}

                /* Start the thread */
                Thread thread = new Thread (m_DacsLibThread);
                thread.setName ("jDacsLib");
                // As a daemon thread it does not keep the JVM running once the application's other
                // threads end.
                thread.setDaemon (true);
                thread.start();
                
                // Set only after start, so a failed start leaves the flag FALSE.
                m_jDacsLibRunning = Boolean.TRUE;
            }
	        
	        // The version check runs on every construction; a mismatch throws after the mailbox is
	        // registered and the thread is running.
	        Version = jDacsLib._GetVersion();
	        if (Version.equals (this.Version) == false)
	        {
                throw new jDacsException ("Incompatable jDacsPrincipal and native library (" + 
                			this.Version + "," + Version + ")",
  				  				  Integer.toString (jDacsResult.DACS_RESOURCES),
  								  Integer.toString (jDacsResult.DACS_INVALID_ARGUMENT));	        }
	    }
	}
	
	//----------------------------  finalize  ----------------------------------
	/*
	 * protected void finalize() throws Throwable
	 */			        
	protected void finalize() throws Throwable
	{       
		super.finalize();
		
        // A mounted principal is logged out before its mailbox entry is removed, because Logout
        // needs the mailbox.
        if (State == MOUNTED)
            Logout();
        
        synchronized (m_GlobalLock)
        {
			if (m_MailBox.get(iPrincipal) != null)
			{
				m_MailBox.remove(iPrincipal);
			}
        }
	}
}
