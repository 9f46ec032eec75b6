/*
 * Hands out JPA persistence contexts backed by two per-thread entity managers made from the
 * factory found in the session environment. The command-scoped manager is created or recreated and
 * joined to the current transaction by beginCommandScopedEntityManager, and closed by
 * endCommandScopedEntityManager. The application-scoped manager is made lazily and kept until
 * dispose closes both and clears them. Each context getter wraps whatever manager the calling
 * thread holds, so command-scoped contexts should be fetched between begin and end.
 */
package orchestration.utils;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.drools.persistence.PersistenceContext;
import org.drools.persistence.PersistenceContextManager;
import org.drools.persistence.jpa.JpaPersistenceContext;
import org.drools.runtime.Environment;
import org.drools.runtime.EnvironmentName;
import org.jbpm.persistence.JpaProcessPersistenceContext;
import org.jbpm.persistence.ProcessPersistenceContext;
import org.jbpm.persistence.ProcessPersistenceContextManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyJpaProcessPersistenceContextManager
    implements
    ProcessPersistenceContextManager,
    PersistenceContextManager {

	static final Logger LOG = LoggerFactory.getLogger(MyJpaProcessPersistenceContextManager.class);
	
    private EntityManagerFactory emf;
    /**
     * Per-thread storage keeps sessions running on different threads from sharing a manager.
     */
    protected ThreadLocal<EntityManager> cmdScopedEntityManager = new ThreadLocal<EntityManager>();
    private ThreadLocal<EntityManager> appScopedEntityManager = new ThreadLocal<EntityManager>();

    public ProcessPersistenceContext getProcessPersistenceContext() {
    	LOG.info("getProcessPersistenceContext()");
        // Before the first begin on this thread the wrapped manager is null, and after end it is
        // closed.
        return new JpaProcessPersistenceContext( cmdScopedEntityManager.get() );
    }

    public MyJpaProcessPersistenceContextManager(Environment env) {
    	LOG.info("MyJpaProcessPersistenceContextManager()");
        // The environment must hold an EntityManagerFactory under this name, or the cast fails;
        // every manager is created from it.
        this.emf = (EntityManagerFactory) env.get( EnvironmentName.ENTITY_MANAGER_FACTORY );                
    }

    public PersistenceContext getApplicationScopedPersistenceContext() {
    	LOG.info("getApplicationScopedPersistenceContext()");
    	// Created on first use per thread; later calls on the same thread reuse it.
    	if ( appScopedEntityManager.get() == null ) {
    		appScopedEntityManager.set( emf.createEntityManager() );
        }
    	return new JpaPersistenceContext( appScopedEntityManager.get() );
    }

    public PersistenceContext getCommandScopedPersistenceContext() {
    	LOG.info("getCommandScopedPersistenceContext()");
    	return new JpaPersistenceContext(cmdScopedEntityManager.get() );        
    }
    
    public void beginCommandScopedEntityManager() {
    	LOG.info("beginCommandScopedEntityManager()");
        // A manager is made when none exists or the last one was closed by end; an open one is
        // reused.
        if ( cmdScopedEntityManager.get() == null ) {
        	cmdScopedEntityManager.set( emf.createEntityManager() );
        } else if( cmdScopedEntityManager.get() != null && !cmdScopedEntityManager.get().isOpen() ) {
        	cmdScopedEntityManager.set( emf.createEntityManager() );
        }
        
        if ( appScopedEntityManager.get() == null ) { 
        	appScopedEntityManager.set( emf.createEntityManager() );
        }

        // Both managers join the transaction active on this thread, so their changes commit or
        // roll back with it.
        cmdScopedEntityManager.get().joinTransaction();
        appScopedEntityManager.get().joinTransaction();        
    }

    public void endCommandScopedEntityManager() {
    	LOG.info("endCommandScopedEntityManager()");
    	// Only closes: the transaction's commit has already flushed, and none is in progress here.
    	// The thread-local still holds the closed manager afterwards.
    	if ( cmdScopedEntityManager.get() != null && cmdScopedEntityManager.get().isOpen() ) {
    		cmdScopedEntityManager.get().close();
        }
    }
    
    /**
     * Returns the ThreadLocal itself, so a caller can read or replace its own thread's manager.
     */
    public ThreadLocal<EntityManager> getCmdScopedEntityManager() {
    	LOG.info("getCmdScopedEntityManager()");
        return cmdScopedEntityManager;
    }
    
    public ThreadLocal<EntityManager> getAppScopedEntityManager() {
    	LOG.info("getAppScopedEntityManager()");
        return appScopedEntityManager;
    }
    
    public void dispose() {
    	LOG.info("dispose()");
        if( appScopedEntityManager.get() != null && appScopedEntityManager.get().isOpen() ) {
        	appScopedEntityManager.get().close();
        }
        // Clearing the thread-locals makes the next begin or application-scoped request create
        // fresh managers.
        appScopedEntityManager.set( null );
        if ( cmdScopedEntityManager.get() != null && cmdScopedEntityManager.get().isOpen() ) {
        	cmdScopedEntityManager.get().close();
        }    
        cmdScopedEntityManager.set( null );
    }
    
    public void clearPersistenceContext() {
    	LOG.info("clearPersistenceContext()");
        if ( cmdScopedEntityManager.get() != null && cmdScopedEntityManager.get().isOpen() ) {
        	// Clearing detaches all managed entities but leaves the manager open.
        	cmdScopedEntityManager.get().clear();
        } 
    } 
}
