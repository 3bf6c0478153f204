/*
 * Connects Java callers to a native library through one entry point, FDacsCommand, which takes a
 * command name plus up to four string arguments and an optional byte payload, and returns a string
 * array whose first element is normally a status such as SUCCESS or FAILURE. The static lookup and
 * verify methods run on the caller's thread under jDacsPrincipal.m_GlobalLock and use the shared
 * principal state list to find the native handle of a logged-in principal. Principal states are
 * created, advanced and removed in run. That loop connects to the sink daemon, serves each
 * principal's out box (login, logout, service lookup, verify), writes replies to the in box and
 * wakes the waiting thread, then applies asynchronous login results and forced logouts read from
 * the daemon. A principal therefore has to log in through the mail box path and reach
 * LOGIN_COMPLETED, through a LOGIN_SUCCESS or RELOGIN_SUCCESS event, before the static verify and
 * lookup methods return anything but Access Denied.
 */
package com.selnono.dacs;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * run loops forever, so calling it directly blocks the caller. Logins queued in mail boxes only
 * move forward while that loop is running on some thread. The constructor only reads properties
 * and may configure usage logging.
 */
final class jDacsLib implements Runnable {
    /**
     * Millisecond timestamps from System.currentTimeMillis. Starting at zero makes the first
     * reconnect check due at once, and makes the first flush due as soon as the connection is
     * ready.
     */
    private long lLastConnectionCheckTime = 0, lLastFlushTime = 0;
    private final boolean doDebug = false;
    /**
     * Set to true only when CONNECT returns a one-element array. It is cleared when GET_MESSAGES
     * reports NO_CONNECTION, and run then tries CONNECT again once iReconnectTime seconds have
     * passed since the last check.
     */
    private boolean m_bDacsSnkdUp = false;
    /**
     * True from a successful CONNECT until GET_CHANNEL_STATUS answers UP. While it is true, out
     * boxes are not served and FLUSH is not sent, but GET_MESSAGES is still polled because that
     * only needs m_bDacsSnkdUp.
     */
    private boolean m_bDacsPending = false;
    /**
     * The state list is static, so it is shared by every instance and by the static lookup
     * methods. All accesses happen under jDacsPrincipal.m_GlobalLock.
     */
    private static jDacsPrincipalStateList m_PrincipalStateList = new jDacsPrincipalStateList();
    /**
     * Seconds between CONNECT attempts while the daemon is down. dacs.retry-rate overrides it and
     * must parse to 2 or more.
     */
    private int iReconnectTime = 30;

    /**
     * Name sent with CONNECT. dacs.daemon replaces it only when non-empty, and run restores this
     * default if the field is ever null or empty.
     */
    private String m_DaemonName = "dacs_lib";

    /**
     * Seconds between FLUSH commands; it is multiplied by 1000 before comparing with the clock, so
     * 15 means 15000 ms.
     */
    private final long USAGE_FLUSH_TIME = 15;

    /**
     * Event counters updated by run. TotalLogin counts accepted LOGIN_USER calls and TotalLogout
     * counts logouts of a known state. The others count daemon events of the same name,
     * incremented before the event's handle is checked, so stale events are counted too.
     */
    private int TotalLogin = 0;
    private int TotalLogout = 0;
    private int ReloginSuccess = 0;
    private int ReloginFailure = 0;
    private int LoginSuccess = 0;
    private int LoginFailure = 0;
    private int ForceLogout = 0;

    static {
        // Runs when the class initialises, before any constructor or static method, so
        // FDacsCommand is bound from then on. If the library cannot be found, the
        // UnsatisfiedLinkError surfaces at the first use of the class.
        System.loadLibrary("FDacsLib");
    }

    /**
     * Slot 0 of argv names the command and later slots carry its string arguments; sData is an
     * optional byte payload. Callers here treat a null result or a FAILURE status as an error. On
     * FAILURE they expect a message in element 1 and two codes in elements 2 and 3.
     */
    public static native String[] FDacsCommand(String[] argv, byte[] sData);

    /**
     * Settings come through the static jDacsPrincipal.getProperty. A malformed or out-of-range
     * retry rate or usage size throws jDacsException from here, so no instance is created with
     * such a value.
     */
    public jDacsLib(jDacsPrincipal principal) throws com.selnono.dacs.jDacsException {
        String sSetting;

        // Starting disconnected, together with a zero lLastConnectionCheckTime, makes the first
        // pass of run issue CONNECT straight away.
        m_bDacsSnkdUp = false;
        m_bDacsPending = false;

        //
        // Fetch the Property to determine what kind of delay is encountered
        // when attempting to reconnect - In Seconds
        //
        sSetting = jDacsPrincipal.getProperty("dacs.retry-rate");
        // A missing property keeps the 30 second default. Text such as "abc" fails parsing, and
        // "1" or "0" fail the range check, so only 2 or more is accepted; "5", for example, gives
        // a 5000 ms gap between reconnect attempts.
        if (sSetting != null) {
            try {
                int iVal = Integer.parseInt(sSetting);
                if (iVal <= 1) {
                    throw new com.selnono.dacs.jDacsException("Invalid property specified - (dacs.retry-rate," + sSetting + ")", Integer.toString(jDacsResult.DACS_INVALID_PARAMETER), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
                }
                iReconnectTime = iVal;
            } catch (NumberFormatException e) {
                throw new com.selnono.dacs.jDacsException("Invalid property specified - (dacs.retry-rate," + sSetting + ")", Integer.toString(jDacsResult.DACS_INVALID_PARAMETER), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
            }
        }

        //
        // Fetch the Property to determine what DACS Daemon name this instance
        // of jDacsLib will be using.
        //
        sSetting = jDacsPrincipal.getProperty("dacs.daemon");
        // An empty dacs.daemon value is ignored and "dacs_lib" stays in place.
        if (sSetting != null) {
            if (sSetting.length() > 0)
                m_DaemonName = sSetting;
        }

        //
        // Fetch the Property to determine if the DACS Daemon will be
        // Collecting any usage logging information and where the usage log
        // will be stored.
        //
        String sUsagePath = jDacsPrincipal.getProperty("dacs.usage-path");
        sSetting = jDacsPrincipal.getProperty("dacs.usage-size");

        // Usage logging is configured only when both dacs.usage-path and dacs.usage-size are
        // present and non-empty. If either is absent or empty, nothing is sent to the native
        // library and no error is raised.
        if (sUsagePath != null)
            if (sUsagePath.length() > 0) {
                if ((sSetting != null) && (sSetting.length() > 0)) {
                    try {
                        // The size is validated here but sent on as the original string. So " 10"
                        // fails parsing and throws, while "10" is forwarded unchanged as argv[2].
                        int iUsageSize = Integer.parseInt(sSetting);
                        if (iUsageSize <= 1) {
                            throw new jDacsException("Invalid property specified - (dacs.usage-size," + sSetting + ")", Integer.toString(jDacsResult.DACS_INVALID_PARAMETER), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
                        }

                        // Slots this command does not use stay null; every caller in this class
                        // hands the native side a five-element array.
                        String[] argv = new String[5];

                        // The global lock is taken around the native call, as in the static
                        // lookups. run issues CONNECT, GET_CHANNEL_STATUS, POLL, YIELD and FLUSH
                        // without this lock, and holds it only for mail box work and GET_MESSAGES.
                        synchronized (jDacsPrincipal.m_GlobalLock) {
                            argv[0] = "USAGE_SETUP";
                            argv[1] = sUsagePath;
                            argv[2] = sSetting;

                            String[] ret = FDacsCommand(argv, null);
                            if (ret == null) {
                                throw new jDacsException("Cannot setup Usage Logging path and size", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
                            }
                            if (ret.length < 1) {
                                throw new jDacsException("Cannot setup Usage Logging path and size", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
                            }
                            // Any first element other than FAILURE, including an unexpected
                            // status, is taken as a completed setup.
                            if (ret[0].equals("FAILURE")) {
                                if (ret.length < 4) {   // Missing error information from jDacsLib/DACS??????
                                    throw new jDacsException("Cannot setup Usage Logging path and size", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
                                }
                                // The native message and both codes go into the exception as
                                // strings, in the order they came back.
                                throw new jDacsException(ret[1], ret[2], ret[3]);
                            }
                        }
                    } catch (NumberFormatException e) {
                        throw new jDacsException("Invalid property specified - (dacs.usage-size," + sSetting + ")", Integer.toString(jDacsResult.DACS_INVALID_PARAMETER), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
                    }
                }
            }
    }

    /**
     * Checks no principal or connection flag. It returns the first element of the VERSION reply,
     * or "UNKNOWN" when the call yields null or an empty array.
     */
    protected static String _GetVersion() {
        String[] argv = new String[5];
        synchronized (jDacsPrincipal.m_GlobalLock) {
            argv[0] = "VERSION";

            String[] ret = FDacsCommand(argv, null);
            if (ret == null) {
                return "UNKNOWN";
            }
            if (ret.length < 1) {
                return "UNKNOWN";
            }
            return ret[0];
        }
    }

    /**
     * The vector is cleared first, so every failure leaves the caller with an empty vector and a
     * FAILURE result. On success, the second reply element is split on whitespace; for example,
     * {"SUCCESS", "A B  C"} adds A, B and C.
     */
    protected static jDacsResult _LookupSubscriptionList(Long LocalPrincipal, int iServiceID, Vector SubscriptionSet) {
        jDacsResult dacsResult = new jDacsResult();

        String[] argv = new String[4];

        SubscriptionSet.removeAllElements();

        synchronized (jDacsPrincipal.m_GlobalLock) {
            // The lookup uses the caller's principal key, not the native handle. It returns null
            // for a principal that never logged in or whose state was removed by a logout, a
            // failed login or a forced logout.
            jDacsPrincipalState principalState = m_PrincipalStateList.GetElementByPrincipal(LocalPrincipal);

            if (principalState == null) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: No such jDacsPrincipal defined");
                return dacsResult;
            }

            // A principal still waiting for the daemon's LOGIN_SUCCESS is denied here, even though
            // run has already stored a handle for it.
            if (principalState.GetState() != jDacsPrincipalState.LOGIN_COMPLETED) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: User in not yet logged in to the system");
                return dacsResult;
            }

            argv[0] = "LOOKUP_USER_SUBSCRIPTION_LIST";
            argv[1] = Integer.toString(iServiceID);
            // The session is identified by the native handle stored when LOGIN_USER was accepted,
            // not by the principal key.
            argv[2] = Long.toString(principalState.GetDacsHandleValue());

            String[] ret = FDacsCommand(argv, null);
            if (ret == null) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: DACS Library returned NULL");
                return dacsResult;
            }

            // Only FAILURE is checked; every other status falls through to the success path below.
            if (ret[0].equals("FAILURE")) {
                if (ret.length < 4) {   // Missing error information from jDacsLib/DACS??????
                    dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: DACS Library returned no reason for failure");
                    return dacsResult;
                }

                // The prefix is added only when "Access Denied" appears nowhere in the message. So
                // "no rights" becomes "Access Denied: no rights", and a message already carrying
                // the phrase is kept as it is.
                if (ret[1].indexOf("Access Denied") == -1) {
                    ret[1] = "Access Denied: " + ret[1];
                }

                // Elements 2 and 3 must be decimal integers; otherwise parseInt throws
                // NumberFormatException out of this method.
                dacsResult.SetResult(jDacsResult.FAILURE, Integer.parseInt(ret[2]), Integer.parseInt(ret[3]), ret[1]);
                return dacsResult;
            }

            //At this point, we can assume a SUCCESS
            dacsResult.SetResult(jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "Access Allowed: Successful Subscription List retrival");

            // The second element holds the whitespace separated subscription names
            if (ret.length >= 2) {
                String sTemp = ret[1];
                StringTokenizer st = new StringTokenizer(sTemp);
                while (st.hasMoreTokens()) {
                    String sToken = st.nextToken();
                    if (sToken.length() > 0) {
                        SubscriptionSet.addElement(sToken);
                    }
                }
            }

            return dacsResult;
        }
    }

    /**
     * Works like the subscription lookup, but every reply element after the status is parsed as a
     * long into PE_Set. For example, {"SUCCESS","12","40"} adds 12L and 40L. A non-numeric element
     * throws NumberFormatException after the earlier values have already been added.
     */
    protected static jDacsResult _LookupPEList(Long LocalPrincipal, int iServiceID, String sPosition, Vector PE_Set) {
        jDacsResult dacsResult = new jDacsResult();

        String[] argv = new String[5];

        PE_Set.removeAllElements();

        synchronized (jDacsPrincipal.m_GlobalLock) {
            jDacsPrincipalState principalState = m_PrincipalStateList.GetElementByPrincipal(LocalPrincipal);

            if (principalState == null) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: No such jDacsPrincipal defined");
                return dacsResult;
            }

            if (principalState.GetState() != jDacsPrincipalState.LOGIN_COMPLETED) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: User in not yet logged in to the system");
                return dacsResult;
            }

            argv[0] = "LOOKUP_USER_PE_LIST";
            argv[1] = Integer.toString(iServiceID);
            // sPosition is forwarded as given; unlike the verify methods, null is not replaced
            // with an empty string here.
            argv[2] = sPosition;
            argv[3] = Long.toString(principalState.GetDacsHandleValue());

            String[] ret = FDacsCommand(argv, null);
            if (ret == null) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: DACS Library returned NULL");
                return dacsResult;
            }

            if (ret[0].equals("FAILURE")) {
                if (ret.length < 4) {   // Missing error information from jDacsLib/DACS??????
                    dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: DACS Library returned no reason for failure");
                    return dacsResult;
                }

                if (ret[1].indexOf("Access Denied") == -1) {
                    ret[1] = "Access Denied: " + ret[1];
                }

                dacsResult.SetResult(jDacsResult.FAILURE, Integer.parseInt(ret[2]), Integer.parseInt(ret[3]), ret[1]);
                return dacsResult;
            }

            //At this point, we can assume a SUCCESS
            dacsResult.SetResult(jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "Access Allowed: Successful PE List retrival");

            // Every element after the status is a PE value
            for (int i = 1; i < ret.length; i++) {
                // A bare SUCCESS adds nothing, so success can come back with an empty PE_Set.
                PE_Set.addElement(Long.valueOf(ret[i]));
            }
            return dacsResult;
        }
    }

    /**
     * Returns the id parsed from the second reply element, or 0 on failure with the reason written
     * into the caller's dacsResult. dacsResult is not touched on success, so a returned 0 can only
     * be told apart from a failure through that object.
     */
    protected static int _LookupServiceID(String sServiceName, jDacsResult dacsResult) {
        String[] argv = new String[5];

        synchronized (jDacsPrincipal.m_GlobalLock) {
            argv[0] = "LOOKUP_SERVICE_ID";
            argv[1] = sServiceName;

            String[] ret = FDacsCommand(argv, null);
            if (ret == null) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_INVALID_ARGUMENT, "DACS Library returned NULL");
                return 0;
            }

            if (ret[0].equals("FAILURE")) {
                // Failure Response - FAILURE Msg,error,class,Code
                if (ret.length < 4) {   // Missing error information from jDacsLib/DACS??????
                    // If the reply has a message but no codes, that message is kept under the
                    // fixed fault codes; a bare FAILURE gets the fixed text.
                    dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_INVALID_ARGUMENT, (ret.length > 1) ? ret[1] : "DACS Library returned no reason for failure");
                } else {
                    dacsResult.SetResult(jDacsResult.FAILURE, Integer.parseInt(ret[2]), Integer.parseInt(ret[3]), ret[1]);
                }
                return 0;
            }

            // Reply element 1 must be a decimal integer, or NumberFormatException escapes this
            // method.
            return Integer.parseInt(ret[1]);
        }
    }

    /**
     * Follows the same pattern as the id lookup: it returns "" on failure and the second reply
     * element as is on success, again reporting failures only through dacsResult.
     */
    protected static String _LookupServiceName(int iServiceID, jDacsResult dacsResult) {
        String[] argv = new String[5];

        synchronized (jDacsPrincipal.m_GlobalLock) {
            argv[0] = "LOOKUP_SERVICE_NAME";
            argv[1] = Integer.toString(iServiceID);

            String[] ret = FDacsCommand(argv, null);
            if (ret == null) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_INVALID_ARGUMENT, "DACS Library returned NULL");
                return "";
            }

            if (ret[0].equals("FAILURE")) {
                // Failure Response - FAILURE Msg,error,class,Code
                if (ret.length < 4) {   // Missing error information from jDacsLib/DACS??????
                    dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_INVALID_ARGUMENT, (ret.length > 1) ? ret[1] : "DACS Library returned no reason for failure");
                } else {
                    dacsResult.SetResult(jDacsResult.FAILURE, Integer.parseInt(ret[2]), Integer.parseInt(ret[3]), ret[1]);
                }
                return "";
            }

            //At this point, we can assume a SUCCESS
            return (ret[1]);
        }
    }

    /**
     * Unlike the other lookups, every failure is reported by throwing jDacsException, so a
     * returned result is always SUCCESS. Qos_Set may be null, in which case only the status is
     * checked.
     */
    protected static jDacsResult _LookupServiceIDQoS(int iServiceID, Vector Qos_Set) throws jDacsException {
        jDacsResult dacsResult = new jDacsResult();
        String[] argv = new String[5];

        if (Qos_Set != null) Qos_Set.removeAllElements();

        synchronized (jDacsPrincipal.m_GlobalLock) {
            argv[0] = "LOOKUP_SERVICEID_QOS";
            argv[1] = Integer.toString(iServiceID);

            String[] ret = FDacsCommand(argv, null);
            // A reply needs at least two elements, so a bare SUCCESS with no values also throws
            // here.
            if ((ret == null) || (ret.length < 2)) {
                throw new com.selnono.dacs.jDacsException("Cannot locate QoS values for (" + iServiceID + ")", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
            }

            if (ret[0].equals("FAILURE")) {
                // Failure Response - FAILURE Msg,error,class,Code
                if (ret.length < 4) { // Missing error information from jDacsLib/DACS??????
                    throw new com.selnono.dacs.jDacsException("Cannot locate QoS values for (" + iServiceID + ")", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
                }

                throw new com.selnono.dacs.jDacsException(ret[1], ret[2], ret[3]);

            }

            // A status that is neither FAILURE nor SUCCESS falls through to the final throw.
            if (ret[0].equals("SUCCESS")) {

                dacsResult.SetResult(jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "QoS values found");

                if (Qos_Set != null)
                    if (ret.length > 1) {
                        // Elements from index 1 on are copied as strings; for example,
                        // {"SUCCESS","x=1","y=2"} adds "x=1" and "y=2".
                        for (int i = 1; i < ret.length; i++) {
                            Qos_Set.addElement(ret[i]);
                        }
                    }

                return dacsResult;
            }

            throw new com.selnono.dacs.jDacsException("Cannot locate QoS values for (" + iServiceID + ")", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
        }
    }

    /**
     * Requires the principal to be in state 2. The token is passed as raw data, and the usage reason
     * as the fifth argument.
     */
    protected static jDacsResult _VerifySubscriptionByParent(Long LocalPrincipal, int iUsageReason, String ServiceName, String Position, byte[] Token, Vector QoSLimit) {
        // Follows _VerifyGeneric's subscription path, but the reply also carries QoS data.
        // QoSLimit is cleared first and is filled only on SUCCESS.
        jDacsResult dacsResult = new jDacsResult();

        String[] argv = new String[5];

        if (QoSLimit != null) QoSLimit.removeAllElements();

        synchronized (jDacsPrincipal.m_GlobalLock) {
            jDacsPrincipalState principalState = m_PrincipalStateList.GetElementByPrincipal(LocalPrincipal);

            if (principalState == null) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: No such jDacsPrincipal defined");
                return dacsResult;
            }

            if (principalState.GetState() != jDacsPrincipalState.LOGIN_COMPLETED) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: User in not yet logged in to the system");
                return dacsResult;
            }

            byte[] sData = null;

            argv[0] = "VERIFY_SUBSCRIPTION_BY_PARENT";
            // The token travels as the native byte payload, not in an argv slot, so binary content
            // passes without conversion to text.
            sData = Token;
            argv[1] = ServiceName;

            // A null position is sent as an empty string.
            if (Position == null) {
                Position = "";
            }

            argv[2] = Position;
            argv[3] = Long.toString(principalState.GetDacsHandleValue());
            // The usage reason is sent as decimal text in argv[4], the last slot.
            argv[4] = Integer.toString(iUsageReason);

            String[] ret = FDacsCommand(argv, sData);
            // A one-element reply, even a bare SUCCESS, is handled like null, so a successful
            // verify needs at least the service id element.
            if ((ret == null) || (ret.length <= 1)) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: DACS Library returned NULL");
                return dacsResult;
            }

            if (ret[0].equals("FAILURE")) {
                // Failure Response - FAILURE Msg,error,class,Code
                if (ret.length < 4) {   // Missing error information from jDacsLib/DACS??????
                    dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: DACS Library returned no reason for failure");
                    return dacsResult;
                }

                if (ret[1].indexOf("Access Denied") == -1) {
                    ret[1] = "Access Denied: " + ret[1];
                }

                dacsResult.SetResult(jDacsResult.FAILURE, Integer.parseInt(ret[2]), Integer.parseInt(ret[3]), ret[1]);

                return dacsResult;
            } else if (ret[0].equals("SUCCESS")) {
                dacsResult.SetResult(jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "Access Allowed: Successful Verify");
                // For example, {"SUCCESS","7","a","b"} yields "ServiceID=7", "a" and "b", in that
                // order.
                if (QoSLimit != null) {
                    // The service id comes first, followed by the QoS values
                    if (ret.length >= 2)
                        QoSLimit.addElement("ServiceID=" + ret[1]);
                    if (ret.length > 2) {
                        for (int i = 2; i < ret.length; i++) {
                            QoSLimit.addElement(ret[i]);
                        }
                    }
                }
                return dacsResult;
            } // End of 'if success response'
        }

        // Neither a FAILURE nor a SUCCESS response
        dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: DACS Library returned no reason for failure");
        // The global lock has already been released at this point, and the result uses the same
        // text as a FAILURE that carries no reason.
        return dacsResult;
    }

    /**
     * The permission level selects VERIFY_SUBSCRIPTION, which sends Token as the payload, or
     * VERIFY_PUBLICATION, which sends no payload. Any other level fails without a native call. Any
     * status other than FAILURE counts as Access Allowed.
     */
    protected static jDacsResult _VerifyGeneric(Long LocalPrincipal, int iPermissionLevel, int iUsageReason, String ServiceName, String Position, byte[] Token) {
        jDacsResult dacsResult = new jDacsResult();

        String[] argv = new String[5];

        synchronized (jDacsPrincipal.m_GlobalLock) {
            jDacsPrincipalState principalState = m_PrincipalStateList.GetElementByPrincipal(LocalPrincipal);

            if (principalState == null) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: No such jDacsPrincipal defined");
                return dacsResult;
            }

            if (principalState.GetState() != jDacsPrincipalState.LOGIN_COMPLETED) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_INVALID_PARAMETER, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: User in not yet logged in to the system");
                return dacsResult;
            }

            byte[] sData = null;

            if (iPermissionLevel == jDacsPrincipal.SUBSCRIPTION) {
                argv[0] = "VERIFY_SUBSCRIPTION";
                sData = Token;
            } else if (iPermissionLevel == jDacsPrincipal.PUBLICATION) {
                argv[0] = "VERIFY_PUBLICATION";
            } else {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_INVALID_ARGUMENT, "Access Denied: jDacsPrincipal does not seem to have a permission type");
                return dacsResult;
            }

            argv[1] = ServiceName;

            // A null position is sent as an empty string.
            if (Position == null) {
                Position = "";
            }

            argv[2] = Position;
            argv[3] = Long.toString(principalState.GetDacsHandleValue());
            // The usage reason goes out as decimal text in argv[4], after the native handle in
            // argv[3].
            argv[4] = Integer.toString(iUsageReason);

            String[] ret = FDacsCommand(argv, sData);
            if (ret == null) {
                dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: DACS Library returned NULL");
                return dacsResult;
            }

            if (ret[0].equals("FAILURE")) {
                // Failure Response - FAILURE Msg,error,class,Code
                if (ret.length < 4) {   // Missing error information from jDacsLib/DACS??????
                    dacsResult.SetResult(jDacsResult.FAILURE, jDacsResult.DACS_FAULT, jDacsResult.DACS_NO_PROFILE_INFO, "Access Denied: DACS Library returned no reason for failure");
                    return dacsResult;
                }

                if (ret[1].indexOf("Access Denied") == -1) {
                    ret[1] = "Access Denied: " + ret[1];
                }

                dacsResult.SetResult(jDacsResult.FAILURE, Integer.parseInt(ret[2]), Integer.parseInt(ret[3]), ret[1]);
                return dacsResult;
            }

            //At this point, we can assume a SUCCESS
            dacsResult.SetResult(jDacsResult.SUCCESS, jDacsResult.DACS_NO_ERROR, jDacsResult.DACS_NO_ERROR, "Access Allowed: Successful Verify");
            return dacsResult;
        }
    }

    /**
     * Each pass reconnects if due, checks whether the channel is ready, serves at most one queued
     * request per mail box, applies daemon events, then sends POLL or YIELD and sometimes FLUSH.
     * There is no Java sleep; pacing rests on Thread.yield and the native POLL and YIELD calls.
     */
    public void run() {
        jDacsMessage _current_message;

        while (true) {
            // Stays true unless some mail box request was served in this pass. True leads to POLL
            // at the end of the pass, false to YIELD.
            boolean bYield = true;

            //Make sure the DACS Sink Daemon suported socket is alive.
            //    - If not, create it.
            //    - If so, set a pending bit indicating the socket is there and funcional.

            if ((m_bDacsSnkdUp == false) &&
                    (lLastConnectionCheckTime + (iReconnectTime * 1000)) < System.currentTimeMillis()) {
                // The reconnect is due once the clock passes the last check plus iReconnectTime
                // times 1000. With 30 and a last check at t, that is after t + 30000 ms. Pending
                // is cleared first, so a failed CONNECT leaves both flags false.
                m_bDacsPending = false;
                String[] argv1 = new String[5];
                argv1[0] = "CONNECT";
                if ((m_DaemonName == null) || (m_DaemonName.length() <= 0)) {
                    m_DaemonName = "dacs_lib";
                }

                argv1[1] = m_DaemonName;
                String[] ret = FDacsCommand(argv1, null);
                if (ret != null) {
                    // Only a one-element reply counts as connected. Null, two elements or any
                    // other length leave the daemon marked down until the next due attempt.
                    if (ret.length != 2) {
                        if (ret.length == 1) {
                            m_bDacsSnkdUp = true;
                            m_bDacsPending = true;
                        }
                    }
                }
                // Stamped after every attempt, successful or not, which is what spaces the retries
                // out.
                lLastConnectionCheckTime = System.currentTimeMillis();
            }

            // Asked on every pass until the reply is exactly {"UP"}. Any other reply keeps mail
            // boxes waiting, and the status is asked again on the next pass with no delay.
            if ((m_bDacsSnkdUp == true) && (m_bDacsPending == true)) {
                String[] argv1 = new String[5];
                argv1[0] = "GET_CHANNEL_STATUS";
                String[] ret = FDacsCommand(argv1, null);
                if (ret != null) {
                    if (ret.length == 1) {
                        if (ret[0].equals("UP")) {
                            m_bDacsPending = false;
                        }
                    }
                }
            }

            //
            // Now, take any messages from the jDacsObject's out bound Mail Box, do what needs
            // to be done, and update the jDacsObjects in bound Mail Box.
            //

            synchronized (jDacsPrincipal.m_GlobalLock) {
                if (m_bDacsPending == false) {
                    // When no principals have mail boxes, the global re-permission and
                    // forced-logout markers are reset. In this class that is the only place they
                    // are cleared.
                    if (jDacsPrincipal.m_MailBox.size() == 0) {
                        jDacsMailBox.ResetGlobalRePermission();
                        jDacsMailBox.ResetGlobalForceLogout();
                    }
    
                    String[] argv1;

                    // Each pass serves at most one message per principal, taken from its out box,
                    // and puts the reply in its in box.
                    for (Enumeration e = jDacsPrincipal.m_MailBox.keys(); e.hasMoreElements(); ) {
                        argv1 = new String[5];

                        // Fetch the jDacsPrincipal object ..

                        Long LocalPrincipal = (Long) e.nextElement();
                        jDacsMailBox LocalMailBox = (jDacsMailBox) jDacsPrincipal.m_MailBox.get(LocalPrincipal);

                        // The mail box monitor is taken while the global lock is held, the same
                        // nesting used in the event handling below.
                        synchronized (LocalMailBox) {
                            if (LocalMailBox.OutBoxIsEmpty()) {
                                // No Messages to process
                                continue;
                            }

                            // A pending out box is skipped. After serving a message, this loop
                            // stores a pending message in the out box itself, so no second request
                            // is served for that principal until a new one replaces that
                            // placeholder.
                            if (LocalMailBox.OutBoxIsPending()) {
                                continue;
                            }
                            _current_message = LocalMailBox.GetOutBox();

                            jDacsMessage _returned_message = new jDacsMessage();
                            jDacsPrincipalState _principalState = null;
                            jDacsMessage _out_message = null;

                            switch (_current_message.GetMessageType()) {
                                case jDacsMessage.LOGIN_REQUEST:

                                    // Make sure the state of the jDacsLib/DACS is in the enable state.
                                    // In other words, make sure the user is not already defined and logged in

                                    _principalState = m_PrincipalStateList.GetElementByPrincipal(LocalPrincipal);
                                    // A second login for a principal that already has a state is
                                    // refused, even when that state is still waiting for its
                                    // reply.
                                    if (_principalState != null) {
                                        _returned_message.SetLoginFailure("Invalid jDacsLib State, Principal already defined", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_DENIED_USER_ACCESS));
                                        LocalMailBox.SetInBox(_returned_message);
                                        break;
                                    }

                                    // While the daemon is down the request is refused at once
                                    // instead of being left queued.
                                    if (m_bDacsSnkdUp == false) {
                                        _returned_message.SetLoginFailure("DACS Sink Daemon connection is down", Integer.toString(jDacsResult.DACS_INVALID_PARAMETER), Integer.toString(jDacsResult.DACS_CLIENT_DOWN));
                                        LocalMailBox.SetInBox(_returned_message);
                                        break;
                                    }

                                    argv1 = new String[5];
                                    argv1[0] = "LOGIN_USER";
                                    argv1[1] = new String(_current_message.GetLoginUser());
                                    argv1[2] = new String(_current_message.GetLoginPosition());
                                    argv1[3] = new String(_current_message.GetLoginApplication());
                                    // The mail box's usage flag goes out as a decimal integer in
                                    // argv[4].
                                    argv1[4] = Integer.toString(LocalMailBox.GetDoLoginUsage());

                                    String[] ret = FDacsCommand(argv1, null);
                                    if (ret == null) {
                                        _returned_message.SetLoginFailure("DACS Library returned NULL", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_NO_PROFILE_INFO));
                                        LocalMailBox.SetInBox(_returned_message);
                                        break;
                                    }

                                    if (ret[0].equals("FAILURE")) {
                                        // Failure Response - FAILURE Msg,error,class,Code
                                        if (ret.length < 4) {   // Missing error information from jDacsLib/DACS??????
                                            _returned_message.SetLoginFailure("DACS Library returned no reason for failure", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_NO_PROFILE_INFO));
                                            LocalMailBox.SetInBox(_returned_message);
                                            break;
                                        }

                                        _returned_message.SetLoginFailure(ret[1], ret[2], ret[3]);
                                        LocalMailBox.SetInBox(_returned_message);
                                    } else {
                                        // Success here only means the request was accepted. The
                                        // state is stored with the returned handle as
                                        // WAITING_FOR_LOGIN_REPLY, and the caller receives a
                                        // pending reply. A later LOGIN_SUCCESS or LOGIN_FAILURE
                                        // from GET_MESSAGES settles the login. ret[1] must be a
                                        // decimal long.
                                        jDacsPrincipalState p = new jDacsPrincipalState(LocalPrincipal);
                                        p.SetState(jDacsPrincipalState.WAITING_FOR_LOGIN_REPLY);
                                        p.SetDacsHandle(new Long(ret[1]));
                                        m_PrincipalStateList.addElement(p);
                                        _returned_message.SetPending();
                                        LocalMailBox.SetInBox(_returned_message);
                                        TotalLogin++;
                                    }

                                    break;

                                case jDacsMessage.LOGOUT_REQUEST:
                                    // Make sure the state of the jDacsLib/DACS is in the loggedIN state.
                                    // In other words, make sure the user defined and is logged in

                                    _principalState = m_PrincipalStateList.GetElementByPrincipal(LocalPrincipal);
                                    // Logging out a principal with no state still reports success,
                                    // so a repeated logout gets the same answer as the first.
                                    if (_principalState == null) {
                                        _returned_message.SetLogoutSuccess();
                                        LocalMailBox.SetInBox(_returned_message);
                                        break;
                                    }

                                    argv1 = new String[5];
                                    argv1[0] = "LOGOUT_USER";
                                    argv1[1] = Long.toString(_principalState.GetDacsHandleValue());

                                    // The LOGOUT_USER reply is ignored; the state is removed and
                                    // success reported whatever the native call returns.
                                    FDacsCommand(argv1, null);
                                    m_PrincipalStateList.removeElement(_principalState);
                                    _returned_message.SetLogoutSuccess();
                                    LocalMailBox.SetInBox(_returned_message);
                                    TotalLogout++;
                                    break;

                                // This case makes no state lookup, so it runs even for a principal
                                // that is not logged in.
                                case jDacsMessage.LOOKUP_SERVICE_ID:
                                    argv1 = new String[5];

                                    argv1[0] = "LOOKUP_SERVICE_ID";
                                    // The message's GetServiceID value fills the slot that
                                    // _LookupServiceID fills with a service name.
                                    argv1[1] = _current_message.GetServiceID();

                                    ret = FDacsCommand(argv1, null);
                                    if (ret == null) {
                                        _returned_message.SetLookupIDFailure("Incorrect number of parameters for LookupServiceID", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
                                        LocalMailBox.SetInBox(_returned_message);
                                        break;
                                    }

                                    if (ret[0].equals("FAILURE")) {
                                        // Failure Response - FAILURE Msg,error,class,Code
                                        if (ret.length < 4)    // Missing error information from jDacsLib/DACS??????
                                            _returned_message.SetLookupIDFailure("DACS Library returned no reason for failure", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
                                        else
                                            _returned_message.SetLookupIDFailure(ret[1], ret[2], ret[3]);
                                        LocalMailBox.SetInBox(_returned_message);
                                        break;
                                    } else {
                                        // Reply element 1 is passed on as text, without parsing.
                                        _returned_message.SetLookupIDSuccess(ret[1]);
                                        LocalMailBox.SetInBox(_returned_message);
                                        break;
                                    }

                                case jDacsMessage.VERIFY_SUBSCRIPTION_REQUEST:
                                case jDacsMessage.VERIFY_PUBLICATION_REQUEST:

                                    int iMsgType = _current_message.GetMessageType();

                                    // Unlike the static verify methods, this path also accepts a
                                    // state still WAITING_FOR_LOGIN_REPLY; only a missing state is
                                    // refused.
                                    if ((_principalState = m_PrincipalStateList.GetElementByPrincipal(LocalPrincipal)) == null) {
                                        // Make sure the state of the jDacsLib/DACS is in the loggedIN state.
                                        // In other words, make sure the user defined and is logged in
                                        _returned_message.SetVerifyFailure("Access Denied: jDacsPrincipal does not seem to have a permission state", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_DENIED_UNKNOWN_ACCESS));
                                        LocalMailBox.SetInBox(_returned_message);
                                        break;
                                    }

                                    byte[] sData = null;

                                    // Only subscription checks carry the DacsLock bytes as the
                                    // native payload.
                                    if (iMsgType == jDacsMessage.VERIFY_SUBSCRIPTION_REQUEST) {
                                        argv1[0] = "VERIFY_SUBSCRIPTION";
                                        sData = _current_message.GetDacsLock();
                                    } else {
                                        argv1[0] = "VERIFY_PUBLICATION";
                                    }

                                    argv1[1] = _current_message.GetServiceName();
                                    argv1[2] = _current_message.GetItemName();
                                    // argv1[4] stays null, because argv1 is recreated for each
                                    // principal; this path sends no usage reason.
                                    argv1[3] = Long.toString(_principalState.GetDacsHandleValue());

                                    ret = FDacsCommand(argv1, sData);
                                    if (ret == null) {
                                        _returned_message.SetVerifyFailure("Access Denied: DACS Library returned NULL", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_NO_PROFILE_INFO));
                                        LocalMailBox.SetInBox(_returned_message);
                                        break;
                                    }

                                    if (ret[0].equals("FAILURE")) {
                                        // Failure Response - FAILURE Msg,error,class,Code
                                        if (ret.length < 4) {   // Missing error information from jDacsLib/DACS??????
                                            _returned_message.SetVerifyFailure("Access Denied: DACS Library returned no reason for failure", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_NO_PROFILE_INFO));
                                            LocalMailBox.SetInBox(_returned_message);
                                            break;
                                        }

                                        _returned_message.SetVerifyFailure(ret[1], ret[2], ret[3]);
                                        LocalMailBox.SetInBox(_returned_message);
                                    } else {
                                        _returned_message.SetVerifySuccess();
                                        LocalMailBox.SetInBox(_returned_message);
                                    }
                                    break;

                                default:
                                    _returned_message.SetUnknown();
                                    LocalMailBox.SetInBox(_returned_message);
                                    break;
                            } // End of Switch

                            // Set only after a message has been handled, so this pass ends with
                            // the native YIELD call instead of POLL.
                            bYield = false;
                            // Replacing the out box with a pending message marks it as served, so
                            // later passes skip it. notify wakes one thread waiting on this mail
                            // box so it can read the in box.
                            _out_message = new jDacsMessage();
                            _out_message.SetPending();
                            LocalMailBox.SetOutBox(_out_message);
                            LocalMailBox.notify();
                        }
                    }
                }

                // Daemon events are fetched even while the channel is still pending, so login
                // results can arrive before out boxes are served again.
                if (m_bDacsSnkdUp == true) {
                    String[] argv1 = new String[5];
                    argv1[0] = "GET_MESSAGES";
                    String[] ret = FDacsCommand(argv1, null);
                    // A null reply and a leading NO_MESSAGES are both treated as no events.
                    if ((ret == null) || (ret[0].equals("NO_MESSAGES")))
                        ret = null;

                    if (ret != null) {
                        // Responses from the sink daemon:
                        //  NO_CONNECTION
                        //  LOGIN_SUCCESS/DacsHandle
                        //  LOGIN_FAILURE/DacsHandle/msg/errcls/errcde
                        //  FORCE_LOGOUT/DacsHandle/msg/errcls/errcde
                        //  RELOGIN_SUCCESS/DacsHandle
                        //  RELOGIN_FAILURE/DacsHandle/msg/errcls/errcde

                        for (int i = 0; i < ret.length; i++) {
                            jDacsMessage _tmp_msg;

                            // Marks the daemon down in the middle of a batch; later events in the
                            // same reply are still applied. The next CONNECT waits until
                            // iReconnectTime has passed since the last check.
                            if (ret[i].equals("NO_CONNECTION")) {
                                m_bDacsSnkdUp = false;
                                m_bDacsPending = false;
                                continue;
                            }

                            if (ret[i].equals("LOGIN_SUCCESS")) {
                                LoginSuccess++;
                                Long _principal = new Long(ret[i + 1]);      // Really should check to be sure its not NULL!!!

                                // Events name the native handle, so the state is found by handle
                                // rather than by principal key.
                                jDacsPrincipalState _principalState = m_PrincipalStateList.GetElementByHandle(_principal);
                                // A success for an unknown handle, or for a state that is not
                                // waiting, is skipped along with its handle element.
                                if ((_principalState == null) || (_principalState.GetState() != jDacsPrincipalState.WAITING_FOR_LOGIN_REPLY)) {
                                    i = i + 1;
                                    continue;
                                }

                                _principalState.SetState(jDacsPrincipalState.LOGIN_COMPLETED);
                                long principalValue = _principalState.GetPrincipalValue();
                                // The in box still holds the pending reply set when LOGIN_REQUEST
                                // was served. It is turned into a success before the waiting
                                // thread is notified.
                                jDacsMailBox LocalMailBox = (jDacsMailBox) jDacsPrincipal.m_MailBox.get(new Long(principalValue));
                                if (LocalMailBox != null) {
                                    synchronized (LocalMailBox) {
                                        jDacsMessage _in_mail = LocalMailBox.GetInBox();
                                        _in_mail.SetLoginSuccess();
                                        // Clears any earlier forced-out marker on this mail box,
                                        // so a fresh login does not carry an old forced logout.
                                        LocalMailBox.ResetForcedOut();
                                        LocalMailBox.notify();
                                    }
                                } else {
                                    // Nobody is waiting for this login any more, so log it out again
                                      String[] argv5 = new String[5];
                                      argv5[0] = "LOGOUT_USER";
                                      argv5[1] = Long.toString(_principalState.GetDacsHandleValue());

                                      FDacsCommand(argv5, null);

                                    m_PrincipalStateList.removeElement(_principalState);
                                }
                                i = i + 1;
                                continue;
                            }

                            if (ret[i].equals("RELOGIN_SUCCESS")) {
                                ReloginSuccess++;
                                Long _principal = new Long(ret[i + 1]);      // Really should check to be sure its not NULL!!!

                                // Unlike LOGIN_SUCCESS, this event is handled whatever the state.
                                // A waiting login is completed, and every found session is marked
                                // for re-permission on the mail box and globally.
                                jDacsPrincipalState _principalState = m_PrincipalStateList.GetElementByHandle(_principal);
                                if (_principalState == null) {
                                    i = i + 1;
                                    continue;
                                }

                                long principalValue = _principalState.GetPrincipalValue();
                                jDacsMailBox LocalMailBox = (jDacsMailBox) jDacsPrincipal.m_MailBox.get(new Long(principalValue));
                                if (LocalMailBox != null) {
                                    synchronized (LocalMailBox) {
                                        if (_principalState.GetState() == jDacsPrincipalState.WAITING_FOR_LOGIN_REPLY) {
                                            _principalState.SetState(jDacsPrincipalState.LOGIN_COMPLETED);
                                            LocalMailBox.GetInBox().SetLoginSuccess();
                                            LocalMailBox.ResetForcedOut();
                                        }
                                        LocalMailBox.SetRePermission();
                                        // The global re-permission marker stays set until a pass
                                        // finds no mail boxes at all.
                                        jDacsMailBox.SetGlobalRePermission();
                                        LocalMailBox.notify();
                                    }
                                } else {
                                    String[] argv5 = new String[5];
                                    argv5[0] = "LOGOUT_USER";
                                    argv5[1] = Long.toString(_principalState.GetDacsHandleValue());

                                    FDacsCommand(argv5, null);

                                    m_PrincipalStateList.removeElement(_principalState);
                                }
                                i = i + 1;
                                continue;
                            }

                            if (ret[i].equals("RELOGIN_FAILURE")) {
                                ReloginFailure++;
                                Long _principal = new Long(ret[i + 1]);      // Really should check to be sure its not NULL!!!

                                jDacsPrincipalState _principalState = m_PrincipalStateList.GetElementByHandle(_principal);
                                // Only completed sessions are ended by this event; other states
                                // skip the event's four trailing elements.
                                if ((_principalState == null) || (_principalState.GetState() != jDacsPrincipalState.LOGIN_COMPLETED)) {
                                    i = i + 4;
                                    continue;
                                }

                                long principalValue = _principalState.GetPrincipalValue();
                                // The state is removed before the mail box lookup, so the session
                                // is dropped here even if no mail box remains. The native
                                // LOGOUT_USER below is sent only when a mail box is found.
                                m_PrincipalStateList.removeElement(_principalState);

                                jDacsMailBox LocalMailBox = (jDacsMailBox) jDacsPrincipal.m_MailBox.get(new Long(principalValue));
                                if (LocalMailBox != null) {
                                    synchronized (LocalMailBox) {
                                        String sMsg = "Unknown reason for forced logout";
                                        String sCls = Integer.toString(jDacsResult.DACS_FAULT);
                                        String sCde = Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT);

                                        String[] argv5 = new String[5];
                                        argv5[0] = "LOGOUT_USER";
                                        argv5[1] = Long.toString(_principalState.GetDacsHandleValue());

                                        FDacsCommand(argv5, null);

                                        // The reason fields are used only if all three are
                                        // present. With the event at index i, ret needs at least i
                                        // + 5 elements; otherwise the defaults above are kept.
                                        if ((ret.length >= i + 5) && (ret[i + 2] != null) && (ret[i + 3] != null) && (ret[i + 4] != null)) {
                                          sMsg = new String(ret[i + 2]);
                                          sCls = new String(ret[i + 3]);
                                          sCde = new String(ret[i + 4]);
                                        }

                                        // The caller learns of the lost session through the
                                        // forced-out marker, not through a reply in the in box.
                                        LocalMailBox.SetForcedOut(sMsg, sCls, sCde);
                                        jDacsMailBox.SetGlobalForceLogout();
                                        LocalMailBox.notify();
                                    }
                                }
                                i += 4;
                                continue;
                            }

                            if (ret[i].equals("LOGIN_FAILURE")) {
                                LoginFailure++;
                                Long _principal = new Long(ret[i + 1]);      // Really should check to be sure its not NULL!!!

                                jDacsPrincipalState _principalState = m_PrincipalStateList.GetElementByHandle(_principal);
                                // Only a login still waiting for its reply can fail; anything else
                                // skips the event's four trailing elements.
                                if ((_principalState == null) || (_principalState.GetState() != jDacsPrincipalState.WAITING_FOR_LOGIN_REPLY)) {
                                    i = i + 4;
                                    continue;
                                }

                                long principalValue = _principalState.GetPrincipalValue();
                                m_PrincipalStateList.removeElement(_principalState);

                                jDacsMailBox LocalMailBox = (jDacsMailBox) jDacsPrincipal.m_MailBox.get(new Long(principalValue));
                                if (LocalMailBox != null) {
                                    synchronized (LocalMailBox) {
                                        _tmp_msg = LocalMailBox.GetInBox();
                                        // For example, an event at index 0 needs 5 elements to
                                        // carry the message, class and code in ret[2] to ret[4].
                                        if (ret.length < i + 5)   // Missing error information from jDacsLib/DACS??????
                                            _tmp_msg.SetLoginFailure("DACS Library returned no reason for failure", Integer.toString(jDacsResult.DACS_FAULT), Integer.toString(jDacsResult.DACS_NO_PROFILE_INFO));
                                        else
                                            _tmp_msg.SetLoginFailure(ret[i + 2], ret[i + 3], ret[i + 4]);
                                        // The waiting thread wakes to find a login failure in
                                        // place of the pending reply, and its state has already
                                        // been removed.
                                        LocalMailBox.notify();
                                    }
                                }
                                i += 4;
                                continue;
                            }

                            if (ret[i].equals("FORCE_LOGOUT")) {
                                ForceLogout++;
                                Long _principal = new Long(ret[i + 1]);      // Really should check to be sure its not NULL!!!

                                jDacsPrincipalState _principalState = m_PrincipalStateList.GetElementByHandle(_principal);
                                // FORCE_LOGOUT works like RELOGIN_FAILURE for completed sessions,
                                // but sends no native LOGOUT_USER.
                                if ((_principalState == null) || (_principalState.GetState() != jDacsPrincipalState.LOGIN_COMPLETED)) {
                                    i = i + 4;
                                    continue;
                                }

                                m_PrincipalStateList.removeElement(_principalState);

                                long principalValue = _principalState.GetPrincipalValue();
                                jDacsMailBox LocalMailBox = (jDacsMailBox) jDacsPrincipal.m_MailBox.get(new Long(principalValue));
                                if (LocalMailBox != null) {
                                    synchronized (LocalMailBox) {
                                        String sMsg = "Unknown reason for forced logout";
                                        String sCls = Integer.toString(jDacsResult.DACS_FAULT);
                                        String sCde = Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT);

                                        if ((ret.length >= i + 5) && (ret[i + 2] != null) && (ret[i + 3] != null) && (ret[i + 4] != null)) {
                                          sMsg = new String(ret[i + 2]);
                                          sCls = new String(ret[i + 3]);
                                          sCde = new String(ret[i + 4]);
                                        }

                                        LocalMailBox.SetForcedOut(sMsg, sCls, sCde);
                                        jDacsMailBox.SetGlobalForceLogout();
                                        LocalMailBox.notify();
                                    }
                                }
                                i += 4;
                                continue;
                            }
                        } // End for() response loop
                    } // End processing for non-null return from GET_MESSAGES
                } // End processing if dacs_lib is up
            } //End of monitor stuff so lets yield the CPU if possible

            // The global lock is released here, so yielding lets callers waiting on their mail
            // boxes, or on the lock, run.
            Thread.yield();

            // POLL follows an idle pass and YIELD follows a pass that served a request.
            if (bYield == true) {
                String[] argv1 = new String[5];
                argv1[0] = "POLL";
                FDacsCommand(argv1, null);
            } else {
                String[] argv1 = new String[5];
                argv1[0] = "YIELD";
                FDacsCommand(argv1, null);
            }

            // Flushes about every 15000 ms, and only on a connected, non-pending channel. With
            // lLastFlushTime at 0, the first ready pass flushes at once. The outer abs keeps the
            // gap non-negative if the clock moves backwards.
            if ((Math.abs(Math.abs(lLastFlushTime) - System.currentTimeMillis())) > (USAGE_FLUSH_TIME * 1000) && (m_bDacsSnkdUp == true) && (m_bDacsPending == false)) {
                lLastFlushTime = System.currentTimeMillis();

                String[] argv1 = new String[5];
                argv1[0] = "FLUSH";

                FDacsCommand(argv1, null);
            }
        } // End of FOREVER
    } // end of run()
} // end of class jDacsLib
