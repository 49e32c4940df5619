/*
 * Gives XML stores a transaction bracket around one ReentrantReadWriteLock. beginTransaction takes
 * the read or the write lock, and endTransaction releases it; after a write it first runs commit
 * and afterwards notifies registered listeners. A per-thread flag records whether the current
 * thread is inside a transaction, so begin and end must be called in pairs on the same thread.
 */
package com.ibm.tscc.rtss.argus;

import com.ibm.sec.authz.internal.storage.IXMLStore;
import com.ibm.tscc.rtss.logging.RTSSLogger;
import com.ibm.tscc.rtss.resources.MsgUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractXMLStore implements IXMLStore
{
  private static final String AbstractXMLStore_java_sourceCodeID = "$Id: %Z%%M%  %I% %W% %E% %U% %Z% $";
  public static final String AbstractXMLStore_java_copyright =
    "Licensed Materials - Property of Acme\n" +
    "5724-S24\n" +
    "(C) Copyright Acme Corporation 2009. All Rights Reserved.\n" +
    "U.S. Government Users Restricted Rights - Use, duplication or disclosure\n" +
    "restricted by GSA ADP Schedule Contract with Acme Corp.\n";

  public static final RTSSLogger   _logger = RTSSLogger.getLogger ( AbstractXMLStore.class );

  private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  private ThreadLocal<Boolean>   _isLocked = new ThreadLocal<Boolean>();
  private Set<IXMLStoreNotificationListener> _listeners = new HashSet<IXMLStoreNotificationListener>();
  /**
   * When true at the end of a write transaction, listeners are told of changes and the flag is
   * reset to false.
   */
  protected boolean _isModified = false;

  public void beginTransaction( boolean isReadOnly )
  {
      _logger.entry( "beginTransaction( boolean )", Boolean.valueOf( isReadOnly ) );
      // Refuses a second begin on the same thread. The lock itself is reentrant, but a thread
      // holding the read lock that then asks for the write lock would wait forever, because
      // ReentrantReadWriteLock cannot upgrade a read lock.
      if ( _isLocked.get() != null && _isLocked.get() )
      {
        String error = MsgUtil.getString( "com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_REPO_ALREADYLOCKED" );
        _logger.error( "beginTransaction( boolean )", error );
        throw new IllegalStateException( error );
      }
      if ( isReadOnly) _lock.readLock().lock();
      else _lock.writeLock().lock();
      _isLocked.set( true );
      _logger.exit( "beginTransaction( boolean )" );
  }

  public void endTransaction( boolean isRollback )
  {
      _logger.entry( "endTransaction( boolean )", Boolean.valueOf( isRollback ) );
      if ( _isLocked.get() != null && _isLocked.get() ) 
      {
        // The mode is read back from the lock, not from the isReadOnly value given to
        // beginTransaction.
        if ( _lock.isWriteLockedByCurrentThread() )
        {
          // Rollback releases the lock and clears the flag before throwing, so the thread can
          // begin again. commit is skipped, listeners are not notified and _isModified keeps its
          // value.
          if ( isRollback ) 
          {
            // Rolling back changes is not supported
            _lock.writeLock().unlock();
            _isLocked.set( false );
            throw new UnsupportedOperationException();
          } 
          else commit();
          // commit has already run while the write lock was held; listeners are called only after
          // the lock is released.
          _lock.writeLock().unlock();
          if ( _isModified ) for ( IXMLStoreNotificationListener listener : _listeners) listener.notifyChanges();
          _isModified = false;
        }
        else _lock.readLock().unlock();

        _isLocked.set( false );
        _logger.exit( "endTransaction( boolean )" );
      }
      else
      {
        String error = MsgUtil.getString( "com.ibm.tscc.rtss.i18n.msgs.SecurityAuthzMessages", "AUTHZ_REPO_NOTLOCKED" );
        _logger.error( "endTransaction( boolean )", error );
        throw new IllegalStateException( error );
      }
  }

  /**
   * Called from endTransaction while the current thread still holds the write lock; the default
   * does nothing.
   */
  protected void commit()
  {
    // Override this for custom behavior!
  }

  public void registerListener( IXMLStoreNotificationListener listener )
  {
    _logger.entry( "registerListener( IXMLStoreNotificationListener )", listener );
    _listeners.add( listener );
    if ( _logger.isDebugLevel() ) _logger.debug( "registerListener( IXMLStoreNotificationListener )", "Registered a listener for changes to XML documents.  There are currently " + _listeners.size() + " listeners registered." );
    _logger.exit( "registerListener( IXMLStoreNotificationListener )" );
  }

  public void removeListener( IXMLStoreNotificationListener listener )
  {
    _logger.entry( "removeListener( IXMLStoreNotificationListener )", listener );
    _listeners.remove( listener );
    _logger.exit( "removeListener( IXMLStoreNotificationListener )" );
  }
}
