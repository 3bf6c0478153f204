package com.selnono.dacs;

import java.util.Vector;

/**
 * A DACS lock built from a service (name or ID) and a list of permissions
 * joined by a single operator, encoded as a byte array.
 */
public final class jDacsLock {

    /** 'or' operator for definitions */
    public static final int OR              = 1;
    /** 'and' operator for definitions */
    public static final int AND             = 2;
    /** Auto-lookup of service ID */
    public static final int AUTO_SERVICEID  = 0;

    private String sServiceName;
    private int iServiceID;
    private boolean bServiceIDSet;
    /**
     * Holds distinct Long permissions in the range 0 to 2147483647, in append order.
     */
    private Vector peList;
    /**
     * Either OR or AND; the constructor without arguments defaults to OR.
     */
    private int Operator;

    /**
     * Create Lock.
     */
    public jDacsLock()
    {
        Operator = jDacsLock.OR;
        iServiceID = jDacsLock.AUTO_SERVICEID;
        bServiceIDSet = false;
        peList = new Vector();
    }

    /**
     * Create Lock.
     *
     * @param op The operator for stored permissions
     *
     * @exception jDacsException
     *              Thrown if an invalid operator is supplied
     */
    public jDacsLock( int op ) throws jDacsException
    {
        if( op != jDacsLock.OR &&
            op != jDacsLock.AND ) {
            throw new jDacsException( "Invalid operator supplied",
                                Integer.toString(jDacsResult.DACS_INVALID_PARAMETER),
                                Integer.toString(jDacsResult.DACS_BAD_OPERATOR));
        }
        Operator = op;
        iServiceID = jDacsLock.AUTO_SERVICEID;
        bServiceIDSet = false;
        sServiceName = null;
        peList = new Vector();
    }

    /**
     * Set the ServiceName for use in the DACS Lock being created.
     *
     * @param sServiceName The Service Name
     *
     * @exception jDacsException
     *              Thrown if invalid Service Name is supplied
     */
    public void SetServiceName( String sServiceName ) throws jDacsException {
        if( sServiceName == null ||
            sServiceName.length() <= 0 ) {
            throw new jDacsException( "Invalid Service Name supplied",
                                Integer.toString(jDacsResult.DACS_INVALID_PARAMETER),
                                Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
        }

        this.sServiceName = sServiceName;
        // Name and ID are exclusive: setting a name clears the ID so toByteArray looks it up.
        this.iServiceID = jDacsLock.AUTO_SERVICEID;
        bServiceIDSet = false;
    }
        
    /**
     * Set the ServiceID for use in the DACS Lock being created.
     *
     * @param iServiceID The Service ID.
     *
     * @exception jDacsException
     *              Thrown if invalid Service ID is supplied
     */
    public void SetServiceID( int iServiceID ) throws jDacsException {
        // The ID is encoded as two bytes, so it must fit in 16 bits. An explicit 0 is encoded as
        // is, without lookup.
        if( iServiceID < 0 ||
            iServiceID > 0xFFFF ) {
            throw new jDacsException( "Invalid Service ID supplied",
                                Integer.toString(jDacsResult.DACS_INVALID_PARAMETER),
                                Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
        }

        this.iServiceID = iServiceID;
        bServiceIDSet = true;
        this.sServiceName = null;
    }

    /**
     * Reset the permission list in this DACS Lock.
     */
    public void remove() {
        peList.removeAllElements();
    }

    /**
     * Append a permission to the list in the DACS Lock.
     * Permissions of less than zero are ignored.
     * Permissions greater than 2^31 - 1 are ignored.
     * Permissions already in the list are ignored.
     *
     * @param permission The permission to add to the list of permissions
     */
    public void append (long permission) {
        if( permission < 0 ) {
            return;
        }
        if( permission > 2147483647 ) {
            return;
        }
        Long LongPermission = new Long( permission );
        // Duplicates are found by value, since Long compares with equals.
        if( peList.contains( LongPermission ) ) {
            return;
        }
        peList.addElement( LongPermission );
    }

    /**
     * Retrieve the lock expression in the form of a byte array.
     * 
     * @see #toString
     *
     * @return The Lock expression in the format of an encoded byte array.
     *
     * @exception jDacsException
     *              Thrown if invalid Service ID or Name can be found
     */
    public byte[] toByteArray() throws jDacsException {
        jDacsPrincipal Principal;
        long NewList[];
        byte DacsLockAsBytes[];
        byte TmpDacsLockAsBytes[];
        int BytesAllocated = 0;

        if( bServiceIDSet == false &&
            (sServiceName == null ||
             sServiceName.length() == 0 ) ) {
            throw new jDacsException( "No Service supplied",
                                Integer.toString(jDacsResult.DACS_INVALID_PARAMETER),
                                Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
        }

        // The looked-up ID is kept in iServiceID, but bServiceIDSet stays false, so each call
        // looks the name up again.
        if( bServiceIDSet == false ) {
            Principal = new jDacsPrincipal();
            iServiceID = Principal.LookupServiceID(sServiceName);
            Principal = null;
            // A lookup result equal to AUTO_SERVICEID is treated as a failure.
            if( iServiceID == jDacsLock.AUTO_SERVICEID ) {
                throw new jDacsException( "Cannot lookup ServiceName - " + sServiceName,
                                    Integer.toString(jDacsResult.DACS_INVALID_PARAMETER),
                                    Integer.toString(jDacsResult.DACS_INVALID_ARGUMENT));
            }
        }

        if( peList.size() == 0 ) {
            // With no permissions, service 0x1234 encodes as 03 12 34 c0.
            DacsLockAsBytes = new byte[4];

            // Header byte 0x03, 16-bit service ID, then end-of-expression nibble
            DacsLockAsBytes[0] = 0x03;
            DacsLockAsBytes[1] = (byte)((iServiceID >>> 8) & 0x00FF);
            DacsLockAsBytes[2] = (byte)(iServiceID & 0x00FF);
            DacsLockAsBytes[3] = (byte)0xc0;
            return DacsLockAsBytes;
        }

        NewList = new long[peList.size()];
        for( int i = 0 ; i < NewList.length ; i++ ) {
            NewList[i] = ( (Long)(peList.elementAt(i)) ).longValue();
        }
        (new jDacsQsort()).Sort( NewList );

        // Each permission needs at most 10 digit nibbles plus one operator nibble. So 11 bytes
        // each plus four always suffice, and the excess is trimmed below.
        DacsLockAsBytes = new byte[ NewList.length * 11 + 4 ];
        DacsLockAsBytes[BytesAllocated++] = 0x03;
        DacsLockAsBytes[BytesAllocated++] = (byte)((this.iServiceID >>> 8) & 0x00FF);
        DacsLockAsBytes[BytesAllocated++] = (byte)(this.iServiceID & 0x00FF);
        // Switch from byte position to nibble position
        BytesAllocated = BytesAllocated * 2;

        for( int i = 0 ; i < NewList.length ; i++ ) {
            if( i != 0 ) {
                // Operator nibbles go only between permissions: 0xA for AND, 0xB for OR. 0xC ends
                // the list.
                if( this.Operator == jDacsLock.AND ) {
                    BytesAllocated = PutNibble(10,BytesAllocated,DacsLockAsBytes);
                } else {
                    BytesAllocated = PutNibble(11,BytesAllocated,DacsLockAsBytes);
                }
            }
            // Each decimal digit becomes one nibble, and values are never negative, so no sign
            // appears.
            char Nibble[] = Long.toString( NewList[i] ).toCharArray();
            for( int j = 0 ; j < Nibble.length ; j++ ) {
                BytesAllocated = PutNibble(Nibble[j]-'0',
                                           BytesAllocated,DacsLockAsBytes);
            }
            Nibble = null;
        }
        NewList = null;
        BytesAllocated = PutNibble(12,BytesAllocated,DacsLockAsBytes);

        // Rounds the nibble count up to bytes. Example: service 5 with permission 42 gives nibbles
        // 0 3 0 0 0 5 4 2 C. That is nine nibbles, or five bytes 03 00 05 42 c0.
        TmpDacsLockAsBytes = new byte[(BytesAllocated/2)+(BytesAllocated%2)];
        System.arraycopy(DacsLockAsBytes,0,TmpDacsLockAsBytes,0,TmpDacsLockAsBytes.length);
        DacsLockAsBytes = null;
        return TmpDacsLockAsBytes;
    }

    /**
     * Dump the contents of the Lock for debugging purposes.
     * This method converts the encoded lock into a Hex string.
     *
     * @return Human readable form of the encoded lock.
     */
    public String toString( byte Lock[] ) {
        // Dumps the given array, not this lock. Bytes print as unpadded hex, so 0x03 shows as "3".
        if( Lock == null ) {
            return ("");
        }
        String S = "Lock = ";
        for( int i = 0; i < Lock.length; i++ ) {
            S = S + Integer.toHexString(Lock[i]&0x0FF) + " ";
        }
        return S;
    }
    /**
     * Value must be 0 to 15. Even positions write the high half and zero the low half, while odd
     * ones replace the low half. So the high half of a byte must be written first.
     */
    private int PutNibble( int Value,int Position,byte List[] ) {
        if( (Position&1) == 0 ) {
            List[Position/2] = (byte)(Value << 4);
        } else {
            List[Position/2] = (byte)((List[Position/2] & (~0xF)) ^ Value);
        }
        Position++;
        return ( Position );
    }

}
