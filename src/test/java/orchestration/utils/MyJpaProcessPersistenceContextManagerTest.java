/*
 * Builds a JPA-persisted knowledge session over an in-memory H2 pool under a Bitronix JTA
 * transaction manager, with MyJpaProcessPersistenceContextManager as its persistence context
 * manager. It then starts the serviceTask process and completes the open work item from a separate
 * thread. The test expects the completion to throw nothing, the process instance to be gone from
 * the session, and no running-task record to remain for the item.
 */
package orchestration.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.persistence.Persistence;

import org.drools.KnowledgeBaseFactory;
import org.drools.persistence.jpa.JPAKnowledgeService;
import org.drools.persistence.jta.JtaTransactionManager;
import org.drools.runtime.Environment;
import org.drools.runtime.EnvironmentName;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.ProcessInstance;
import org.drools.runtime.process.WorkItem;
import org.junit.Test;

import bitronix.tm.TransactionManagerServices;
import bitronix.tm.resource.jdbc.PoolingDataSource;

public class MyJpaProcessPersistenceContextManagerTest {

	@Test
	public void taskCompletesThroughPersistedSessionFromWorkerThread() throws Exception {
		PoolingDataSource ds = new PoolingDataSource();
		ds.setUniqueName("jdbc/jbpm-ds");
		ds.setClassName("org.h2.jdbcx.JdbcDataSource");
		ds.setMaxPoolSize(3);
		ds.setAllowLocalTransactions(true);
		ds.getDriverProperties().put("user", "sa");
		ds.getDriverProperties().put("password", "");
		ds.getDriverProperties().put("URL", "jdbc:h2:mem:jbpm");
		ds.init();

		Environment env = KnowledgeBaseFactory.newEnvironment();
		env.set(EnvironmentName.ENTITY_MANAGER_FACTORY, Persistence.createEntityManagerFactory("org.jbpm.persistence.jpa"));
		// The drools JTA wrapper gets Bitronix's transaction manager as its third argument and
		// nulls for the other two.
		env.set(EnvironmentName.TRANSACTION_MANAGER, new JtaTransactionManager(null, null, TransactionManagerServices.getTransactionManager()));
		env.set(EnvironmentName.PERSISTENCE_CONTEXT_MANAGER, new MyJpaProcessPersistenceContextManager(env));
		StatefulKnowledgeSession ksession = JPAKnowledgeService.newStatefulKnowledgeSession(ServiceTaskTest.readKnowledgeBase(), null, env);
		// Passing false makes the task non-repeatable, which is the case in which ServiceTask
		// keeps a running-task record that the last assertion checks.
		final ServiceTaskTest.MyTask task = new ServiceTaskTest.MyTask(ksession, false);
		ksession.getWorkItemManager().registerWorkItemHandler("Service", task);

		ProcessInstance instance = ksession.startProcess("serviceTask");
		assertNotNull(ksession.getProcessInstance(instance.getId()));
		final WorkItem item = task.open.get(0);
		final Throwable[] thrown = new Throwable[1];
		// The worker stores any Throwable in thrown instead of letting it escape, because an
		// exception on another thread would not fail this test by itself.
		Thread worker = new Thread(() -> {
			try {
				task.completeServiceTask(item.getId(), null, null);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		worker.start();
		// Joining before the assertions makes sure the completion has finished before thrown and
		// the session are read.
		worker.join();

		assertNull(thrown[0]);
		assertNull(ksession.getProcessInstance(instance.getId()));
		assertNull(ServiceTaskTest.running(item));
	}
}
