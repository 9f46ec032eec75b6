/*
 * Tests ServiceTask through MyTask, a subclass that only collects the work items it is handed, so
 * each test decides when and how to complete them. Processes come from serviceTask.bpmn on the
 * classpath. MetaInfo records are read directly: the TASK_TOKEN record of type JBPM_RUN_TASKS,
 * whose performTasks value gates task execution, and one RUNNING_TASK_ record per item, of type
 * JBPM_RUNNING_TASKS. MetaInfo keeps its records in one static map shared by every test, so tests
 * that depend on the token reset or restore it.
 */
package orchestration.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import models.MetaInfo;

import org.drools.KnowledgeBase;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.ProcessInstance;
import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemManager;
import org.junit.Test;

public class ServiceTaskTest {

	/**
	 * Keeps the items it is given open, for the test to complete.
	 */
	static class MyTask extends ServiceTask {
		final boolean repeatable;
		/**
		 * A copy-on-write list lets items be added on a thread other than the test's, as in the
		 * held-process test, and still be read safely by the test thread.
		 */
		final List<WorkItem> open = new CopyOnWriteArrayList<WorkItem>();

		MyTask(StatefulKnowledgeSession _session, boolean _repeatable) {
			super(_session);
			repeatable = _repeatable;
		}

		/**
		 * The handler never completes the item itself, so the process stays active until the test
		 * calls completeServiceTask.
		 */
		public void executeServiceTask(WorkItem _item, WorkItemManager _manager) {
			open.add(_item);
		}

		public boolean isRepeatable() {
			return repeatable;
		}

		public void abortWorkItem(WorkItem _item, WorkItemManager _manager) {
		}
	}

	static KnowledgeBase readKnowledgeBase() {
		KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
		kbuilder.add(ResourceFactory.newClassPathResource("serviceTask.bpmn"), ResourceType.BPMN2);
		return kbuilder.newKnowledgeBase();
	}

	/**
	 * A null result means the item carries no running mark.
	 */
	static MetaInfo running(WorkItem _item) {
		return MetaInfo.findSingle(0, "JBPM_RUNNING_TASKS", "RUNNING_TASK_" + _item.getId());
	}

	private static StatefulKnowledgeSession register(MyTask _task) {
		StatefulKnowledgeSession ksession = readKnowledgeBase().newStatefulKnowledgeSession();
		ksession.getWorkItemManager().registerWorkItemHandler("Service", _task);
		return ksession;
	}

	@Test
	public void nonRepeatableTaskIsMarkedRunningUntilItsOwnCompletion() {
		// The leftover token is removed so that the assertion below sees the value produced by
		// starting processes, not one set by another test.
		MetaInfo token = MetaInfo.findSingle(0, "JBPM_RUN_TASKS", "TASK_TOKEN");
		if (token != null) {
			token.delete();
		}
		MyTask task = new MyTask(null, false);
		StatefulKnowledgeSession ksession = register(task);
		ProcessInstance first = ksession.startProcess("serviceTask");
		ProcessInstance second = ksession.startProcess("serviceTask");
		assertEquals("true", MetaInfo.findSingle(0, "JBPM_RUN_TASKS", "TASK_TOKEN").getMetaKey("performTasks"));
		WorkItem item1 = task.open.get(0), item2 = task.open.get(1);
		assertNotNull(running(item1));

		// Completing item1 must clear only its own mark; item2's mark and its process must stay
		// untouched.
		task.completeServiceTask(item1.getId(), null, ksession.getWorkItemManager());
		assertNull(running(item1));
		assertNotNull(running(item2));
		assertEquals(ProcessInstance.STATE_COMPLETED, first.getState());
		assertEquals(ProcessInstance.STATE_ACTIVE, second.getState());

		task.completeServiceTask(item2.getId(), null, ksession.getWorkItemManager());
		assertNull(running(item2));
		assertEquals(ProcessInstance.STATE_COMPLETED, second.getState());
	}

	@Test
	public void repeatableTaskMakesNoRunningRecord() {
		MyTask task = new MyTask(null, true);
		register(task).startProcess("serviceTask");
		assertNull(running(task.open.get(0)));
	}

	@Test
	public void taskIsHeldWhilePerformTasksIsFalseAndRunsOnceItIsTrue() throws Exception {
		final MyTask task = new MyTask(null, false);
		final StatefulKnowledgeSession ksession = register(task);
		MetaInfo token = MetaInfo.createMeta(0, "JBPM_RUN_TASKS", "TASK_TOKEN");
		token.putMeta("performTasks", "False");
		try {
			// The process is started on a daemon thread because startProcess is expected to block
			// while performTasks is "False"; as a daemon, the thread cannot keep the JVM alive if
			// it never returns.
			Thread held = new Thread(() -> ksession.startProcess("serviceTask"));
			held.setDaemon(true);
			held.start();
			// After one second the thread is still alive and no item has been handed over, which
			// shows the task is being held.
			held.join(1000);
			assertTrue(held.isAlive());
			assertTrue(task.open.isEmpty());
			token.putMeta("performTasks", "true");
			held.join(5000);
			assertFalse(held.isAlive());
			assertEquals(1, task.open.size());
		} finally {
			// The token is shared static state, so it is set back to "true" even if an assertion
			// fails.
			token.putMeta("performTasks", "true");
		}
	}

	@Test
	public void failedSessionCreationThrowsAndKeepsTheRunningRecord() {
		// A plain in-memory session is used here, not a JPA one.
		StatefulKnowledgeSession ksession = readKnowledgeBase().newStatefulKnowledgeSession();
		MyTask task = new MyTask(ksession, false);
		ksession.getWorkItemManager().registerWorkItemHandler("Service", task);
		ProcessInstance instance = ksession.startProcess("serviceTask");
		WorkItem item = task.open.get(0);
		try {
			// This session's environment has no entity manager factory, so no JPA session can be made.
			task.completeServiceTask(item.getId(), null, ksession.getWorkItemManager());
			fail();
		} catch (IllegalStateException e) {
		}
		// After the failed completion, the item's running mark and its active process instance
		// must both still be there.
		assertNotNull(running(item));
		assertEquals(ProcessInstance.STATE_ACTIVE, instance.getState());
	}
}
