/*
 * Indexes principal states in one Hashtable under two Long keys each: the principal value, and the
 * handle's low 31 bits shifted left by 32. Lookups by principal or handle rebuild those keys, and
 * removeElement drops both, so a state's principal and handle values should not change while it is
 * listed.
 */
package com.selnono.dacs;

import java.util.Hashtable;

final class jDacsPrincipalStateList
{
	/**
	 * Handles with equal low 31 bits map to one key, so a later addElement replaces the earlier
	 * state under it.
	 */
	Hashtable m_list = null;

        public 
        jDacsPrincipalStateList()
        {
          m_list = new Hashtable();
        }

        public void
        addElement( jDacsPrincipalState _principalState )
        {
          Long principalIndex = new Long( _principalState.GetPrincipalValue() );
          long mask = 0x7FFFFFFF;
          Long handleIndex = new Long( _principalState.GetDacsHandleValue() & mask );
          m_list.put( principalIndex, _principalState );
          // The low 31 bits of the handle are kept, as GetElementByHandle keeps them, and the shift
          // puts them in the upper 32 bits of the key; for example, handle 5 becomes key 21474836480.
          handleIndex = new Long( handleIndex.longValue() << 32 );
          m_list.put( handleIndex, _principalState );
        }

        public jDacsPrincipalState
        GetElementByPrincipal( Long _principalValue )
        {
          // Yields null when no state was stored under this principal.
          return(jDacsPrincipalState)m_list.get( _principalValue );
        }

        public jDacsPrincipalState
        GetElementByHandle( Long _dacsHandle )
        {
          long mask = 0x7FFFFFFF;
          // Handle 0x80000005 masks to 5, so it finds a state added with handle 5.
          Long handleIndex = new Long( _dacsHandle.longValue() & mask ); 
          handleIndex = new Long( handleIndex.longValue() << 32 );
          return(jDacsPrincipalState)m_list.get( handleIndex );
        }

        public void
        removeElement( jDacsPrincipalState _principalState )
        {
          m_list.remove( new Long( _principalState.GetPrincipalValue() ) );
          long mask = 0x7FFFFFFF;
          Long handleIndex = new Long( _principalState.GetDacsHandleValue() & mask );
          handleIndex = new Long( handleIndex.longValue() << 32 );
          m_list.remove( handleIndex );
        } 
}
