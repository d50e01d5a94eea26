package tridium.foundation.prism;

import java.util.Enumeration;

import tridium.foundation.ErrorCodes;
import tridium.foundation.Session;
import tridium.foundation.SessionEvent;
import tridium.foundation.SessionListener;
import tridium.foundation.Station;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.Swid;

////////////////////////////////////////////////////////////////////////////
// PrismModule
////////////////////////////////////////////////////////////////////////////

/**
 *
 * An abstract Module specific to Prism.
 */
public abstract class PrismModule
	implements ErrorCodes, SessionListener, PrismConst, NodeConst
{
	/**
	 * Constructor
	 * Keeps a reference to the Prism and its session.
	 */
	protected PrismModule(Prism prism)
	{
		// The session is taken from the prism once at construction and kept for the module's life.
		this.prism = prism;
		this.session = prism.session();
	}

	//////////////////////////////////////////////////////////////////////
	// Prism Name Space Routers for Protected accessors
	//////////////////////////////////////////////////////////////////////
	
		/**
		 * Gets the Station
		 */
		protected final Station getStation()
		{
			// These accessors only forward to the prism, so all modules share one kernel cache.
			return prism.getStation();
		}
		
		
		/**
		 * Looks up a Node by handle in the kernel cache
		 */
		protected final Node lookup(int handle)
		{
			return prism.lookup(handle);
		}
		
		
		/**
		 * Looks up a Node by swid in the kernel cache
		 */
		protected final Node lookup(Swid swid)
		{
			return prism.lookup(swid);
		}
		
		
		/**
		 * Adds a Node into the kernel cache.
		 */
		protected final void addToCache(Node node)
		{
			prism.addToCache(node);
		}
		
		
		/**
		 * Removes a Node from the kernel cache by handle.
		 */
		protected final void removeFromCache(int handle)
		{
			prism.removeFromCache(handle);
		}
		
		
		/**
		 * Returns an Enumeration of the Nodes in the kernel cache
		 */
		protected final Enumeration cacheElements()
		{
			return prism.cacheElements();
		}

		
		//////////////////////////////////////////////////////////////
		// Lifecycle
		//////////////////////////////////////////////////////////////
		
			/**
			 * Called when the station is ready
			 */
			public void stationReady()
			{        
			}
			
			/**
			 * Called when the station is shutdown
			 */
			public void shutdown()
			{
			}

		
		//////////////////////////////////////////////////////////////
		// SessionListener
		//////////////////////////////////////////////////////////////
		
		/**
		 * Empty default implementation of SessionListener.sessionCreated.
		 */
		public void sessionCreated(SessionEvent event)
		{
		}


		/**
		 * Empty default implementation of SessionListener.sessionConnected.
		 */
		public void sessionConnected(SessionEvent event)
		{
		}


		/**
		 * Empty default implementation of SessionListener.sessionDisconnected.
		 */
		public void sessionDisconnected(SessionEvent event)
		{
		}


		/**
		 * Empty default implementation of SessionListener.sessionDestroyed.
		 */
		public void sessionDestroyed(SessionEvent event)
		{
		}


	////////////////////////////////////////////////////////////////
	//  Access Attributes
	////////////////////////////////////////////////////////////////
	
		/**
		 * Terse session reference
		 */
		protected final Session session;

		/**
		 * Prism reference
		 */
		protected final Prism prism;

}
