package com.fenvedex;

import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.PMImpl;
import com.fenvedex.jpa.EMF;
import com.fenvedex.o.BIT;
import com.fenvedex.o.CFG;
import com.fenvedex.o.ENT;
import com.fenvedex.o.MSS;
import com.fenvedex.o.OBC;
import com.fenvedex.o.OBM;
import com.fenvedex.o.RFM;
import com.fenvedex.o.STA;
import com.fenvedex.o.UMR;
import com.fenvedex.o.UTY;

import java.io.File;

import javax.jdo.PersistenceManager;
import javax.persistence.EntityManager;

/**
 * General Utilities.
 */
public final class Utilities {

	/** Not public constructor for a utility suite. */
	Utilities() { }

	/**
	 * Creates a new persistence manager instance for the specified database
	 * URL, without pooling.
	 * <P>
	 * Use {@link #getEntityManager(String)} instead to apply JPA API for the same
	 * effect.
	 * @param url the database URL
	 * @return the created persistence manager instance
	 */
	public static PersistenceManager getPersistenceManager(final String url) {
		// Each call builds a new factory; the returned manager belongs to the caller.
		PMF ipmf = new PMF();
		ipmf.setConnectionURL(url);
		ipmf.setMaxPool(0); // no pooling
		return ipmf.getPersistenceManager();
	}

	/**
	 * Creates a new entity manager instance bound to a database which is
	 * specified by an ObjectDB specific JDBC-like URL, without pooling.
	 * <P>
	 * Use {@link #getPersistenceManager(String)} instead to apply JDO API for
     * the same effect.
	 * @param url the database URL
	 * @return the created entity manager instance
	 */
	public static EntityManager getEntityManager(final String url) {
		// Each call builds a new factory; the returned manager belongs to the caller.
		EMF iemf = new EMF();
		iemf.setConnectionURL(url);
		iemf.setMaxPool(0); // no pooling
		return iemf.createEntityManager();
	}

	/**
	 * Access an ObjectDB Server File System from its root path.
     * @param host The server host network name
     * @param port The server port number
     * @param user The user name
     * @param password The user password
     * @param secured True to force secured access
     * @return A File object for an ObjectDB Server File System
     */
    public static File getServerFileSystem (String host, int port, String user, String password, boolean secured) {
        // "/" is the server's root path.
        return getServerFileSystem(host, port, user, password, "/", secured);
    }

    /**
     * Access an ObjectDB Server File System from a specific path.
     * @param host The server host network name
     * @param port The server port number
     * @param user The user name
     * @param password The user password
     * @param path The servers root-relative path
     * @param secured True to force secured access
     * @return A File object for an ObjectDB Server File System
     */
    public static File getServerFileSystem (String host, int port, String user, String password, String path, boolean secured) {

        // Get config:
        CFG cfg = CFG.f(null);

        // The port is passed as decimal text, e.g. 6136 becomes "6136".
        RFM rfm = new RFM(cfg, host, String.valueOf(port), user, password, secured);
        try {
            return rfm.m(path);
        }
        finally {
            // Runs whether the lookup returns or throws.
            rfm.Z5();
        }
    }

	/**
	 * Get the class names from an active persistence manager.
	 * @param pm An active persistence manager
	 * @return A string array with the recognized class names
	 */
	public static String[] getClassNames(PersistenceManager pm) {

		// Holding the manager's lock keeps other code synchronized on it out while the types are
		// read.
		synchronized (pm) {
			// Throws ClassCastException for a manager of another implementation.
			PMImpl ipm = (PMImpl) pm;

			// Get types:
			final UTY[] all = ipm.Yx().C(3);
			// One name per entry, in the same order.
			String[] names = new String[all.length];
			for (int t = 0; t < all.length; t++) {
				names[t] = all[t].getName();
			}
			return names;
		}
	}

	/**
	 * Check if a persistent property is dirty.
	 * An object that is not dirty as a whole is never reported dirty.
	 * @param pco An object that is persistent or has a persistent state.
	 * @param property the name of a persistent property.
	 * @return <code>true</code> if dirty
	 */
	public static boolean isDirty(final Object pco, final String property) {

		// Check an ENT:
		final ENT ent = OBC.M(pco);
		// An object with no entity state is reported clean rather than raising an error.
		if (ent == null) return false;

		// Check a DBA:
		final OBC dba = ent.q();
		if (dba == null) return false;

		try {
			synchronized (dba) {
				final STA sta = ent.t();
				// This returns before the property lookup, so an unknown property name throws only
				// for a dirty object.
				if (!ent.isDirty() || sta.p()) return false;
				if (sta.w() || !sta.x()) return true;

				// Get the member:
				final UTY type = ent.getType();
				final UMR member = type.s().k(property);
				if (member == null) {
					throw MSS.az.a("Field or property " + property, type.getName());
				}

				// See in bits:
				final BIT dirty = ent.n();
				// Dirty flags are indexed by member index; with no flag set the property counts as
				// clean.
				return dirty != null && dirty.i(member.getMemberIx());
			}
		}
		catch (RuntimeException rex) {
			// Whatever dba.onObjectDBError returns for the failure is thrown in its place.
			throw dba.onObjectDBError(rex);
		}
	}

	/**
	 * Bind an object to a database root name.
	 * @param pm active JDO persistence manager to operate with
	 * @param pco an object to bind
	 * @param root to be used as the name of the root
	 */
	public static void bind(PersistenceManager pm, Object pco, String root) {
		final OBM obm = (OBM) pm; // If not throws a CCE
		obm.aA(pco, root);
	}

	/**
	 * Bind an object to a database root name.
	 * @param em active JPA entity manager to operate with
	 * @param pco an object to bind
	 * @param root to be used as the name of the root
	 */
	public static void bind(EntityManager em, Object pco, String root) {
		final OBM obm = (OBM) em; // If not throws a CCE
		obm.aA(pco, root);
	}

	/**
	 * Unbind a database root.
	 * @param pm active JDO persistence manager to operate with
	 * @param root the database root previously bound to the object
	 */
	public static void unbind(PersistenceManager pm, String root) {
		synchronized (pm) {
			final OBM obm = (OBM) pm; // If not throws a CCE
			obm.aT(root);
		}
	}

	/**
	 * Unbind a database root.
	 * @param em active JPA entity manager to operate with
	 * @param root the database root previously bound to the object
	 */
	public static void unbind(EntityManager em, String root) {
		final OBM obm = (OBM) em; // If not throws a CCE
		obm.aT(root);
	}

	/**
	 * Create a new transient tracked persistent entity.
	 * @param em An entity manager to create an instance for.
	 * @param clazz A Java class capable of being persistent.
	 * @return a new transient tracked entity
	 */
    @SuppressWarnings("unchecked")
	public static <T> T newTrackable(EntityManager em, Class<T> clazz) {
        final OBM obm = (OBM) em;
        return (T) obm.Yx().R(clazz).newInstance();
    }
}
