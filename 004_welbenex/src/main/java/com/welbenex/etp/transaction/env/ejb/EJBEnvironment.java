package com.welbenex.etp.transaction.env.ejb;

import com.welbenex.etp.transaction.link.Environment;

import java.util.HashMap;

import javax.ejb.EJBContext;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Environment for Enterprise JavaBeans, providing a mapping between
 * {@link Environment} and {@link EJBContext} and providing a
 * simple repository.  Helper class for Transaction Manager.
 * 
 * Keys not found in a parent environment or in the local repository are
 * looked up in JNDI, first under java:comp/env/ and then under java:app/env/.
 */
public class EJBEnvironment implements Environment
{
	/**
	 * Has no trailing slash, unlike APP_ENV, so get inserts one. For key "sysid" the lookups are
	 * "java:comp/env/sysid" and then "java:app/env/sysid".
	 */
	public static final String COMP_ENV = "java:comp/env";
	
	public static final String APP_ENV = "java:app/env/";
	
	private Context context;
	private EJBContext sessionContext;
	private HashMap<Object,Object> properties = new java.util.HashMap<Object,Object> ();
	private Environment parent;
	
	/**
	 * Creates an environment without a parent; put and remove use the local repository.
	 */
	EJBEnvironment( EJBContext sessionContext, Context context )
	{
		this.context = context;
		this.sessionContext = sessionContext;
	}
	
	/**
	 * Creates an environment whose get, put and remove calls go to the parent environment first.
	 */
	EJBEnvironment( Environment parent, EJBContext sessionContext, Context context )
	{
		this.parent = parent;
		this.context = context;
		this.sessionContext = sessionContext;		
	}
	
	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.link.Environment#get(java.lang.Object)
	 */
	@Override
	public Object get( Object key )
	{
		// Checked first because the reserved-key tests below call key.equals.
		if ( key == null )
		{
			return null;
		}
		
		// reserved keys for the session context and the naming context
		if ( key.equals( "ejb.session.context" ) )
		{
			// These two keys win over the parent, the repository and JNDI, so a value stored under
			// either of them is never returned.
			return sessionContext;
		}
		if ( key.equals( "initial.context" ) )
		{
			return context;
		}
		
		Object result = null;

		// try the parent, if any, then the local hashmap
		if ( this.parent != null )
		{
			result = parent.get( key );
			if ( result != null )
			{
				return result;
			}
		}
		result = properties.get( key );
		// A stored null counts as absent and falls through to JNDI. JNDI results are not kept in
		// the repository, so every miss repeats both lookups.
		if ( result != null )
		{
			return result;
		}
		
		// if not already loaded, get from JNDI component context
		try
		{
			result = this.context.lookup( COMP_ENV + "/" + key );
		}
		catch ( NamingException e )
		{
			result = null;
		}
		
		// not found in the component context; try the application context
		if ( result == null )
		{
			try
			{
				result = this.context.lookup( APP_ENV + key );
			}
			catch ( NamingException e )
			{
				result = null;
			}
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.link.Environment#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object put( Object key, Object value )
	{
		// With a parent, nothing is written locally and the local repository stays empty. Returns
		// the new value, not the previous one as Map.put does.
		if ( parent != null )
		{
			parent.put( key, value );
		}
		else
		{
			properties.put( key, value );
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.link.Environment#remove(java.lang.Object)
	 */
	@Override
	public Object remove( Object key )
	{
		if ( parent != null )
		{
			return parent.remove( key ); 
		}
		return properties.remove( key);
	}

	/* (non-Javadoc)
	 * @see com.welbenex.etp.transaction.link.Environment#getAllEnvironmentKeyValuePairs()
	 */
	@Override
	public String getAllEnvironmentKeyValuePairs()
	{
		// Lists only the parent's or the local entries; JNDI entries and the reserved keys are not
		// included.
		String result = "";
		if ( this.parent != null )
		{
			result += parent.getAllEnvironmentKeyValuePairs();
		}
		else
		{
			result += properties.toString();
		}
		return result;
	}
}
