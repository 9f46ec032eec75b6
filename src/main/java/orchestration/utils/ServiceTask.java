package orchestration.utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import models.MetaInfo;

import org.drools.KnowledgeBase;
import org.drools.persistence.jpa.JPAKnowledgeService;
import org.drools.runtime.Environment;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for work item handlers; subclasses do the work in executeServiceTask and finish via
 * completeServiceTask.
 */
public abstract class ServiceTask implements WorkItemHandler, Externalizable, Serializable {

	static final Logger LOG = LoggerFactory.getLogger(ServiceTask.class);
	
	/*
	 * Session data
	 */
	private int sessionId = -1;
	private transient KnowledgeBase kb;
	private transient Environment env;

	/**
	 * True when built without a session; completion then goes through the given WorkItemManager
	 * instead of a session loaded with JPA.
	 */
	private boolean localMode = false;
	
	/**
	 * Starts with no permits, so any task that waits on it blocks until another thread releases a
	 * permit or a second has passed.
	 */
	private static Semaphore sem = new Semaphore(0);

	public ServiceTask(StatefulKnowledgeSession _session) {
		RabbitTool.initWorkers();
		
		if (_session == null) {
			localMode = true;
		} else {
			kb = _session.getKnowledgeBase();
			env = _session.getEnvironment();
			
			LOG.info("session "+_session.getId());
		}
	}
	
	public final void executeWorkItem(WorkItem _item, WorkItemManager _manager) {
		MetaInfo taskToken = MetaInfo.findSingle(0, "JBPM_RUN_TASKS", "TASK_TOKEN");
		if (taskToken==null) {
			// Rechecks under the class lock so only one thread creates the TASK_TOKEN record with
			// performTasks set to true.
			synchronized (ServiceTask.class) {
				taskToken = MetaInfo.findSingle(0, "JBPM_RUN_TASKS", "TASK_TOKEN");
				if (taskToken == null) {
					taskToken = MetaInfo.createMeta(0, "JBPM_RUN_TASKS", "TASK_TOKEN");
					taskToken.putMeta("performTasks", "true");
				}
			}
		}
		// While performTasks is "false" (any case), the thread waits here before running the task,
		// looking at the flag again every second.
		while (taskToken.getMetaKey("performTasks")!=null && taskToken.getMetaKey("performTasks").equalsIgnoreCase("false")) {
			try {
				sem.tryAcquire(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while tasks are held", e);
			}
		}
		if (!isRepeatable()) {
			// Marks a non-repeatable task as running, keyed by work item id; completeServiceTask
			// deletes this record.
			MetaInfo.createMeta(0, "JBPM_RUNNING_TASKS", "RUNNING_TASK_"+_item.getId());
		}
		
		this.executeServiceTask(_item, _manager);
	}

	public abstract void executeServiceTask(WorkItem _item, WorkItemManager _manager);
	
	/*
	 * Return TRUE if your ServiceTask is repeatable, that means you could run it arbitrary many times (influencing the world each time) and always get the
	 * same result. example: ask if 2*2=4?
	 * Return FALSE if your ServiceTask is *NOT* repeatable. that means it is dangerous to run it several times. example: email the recipients the puzzle... --> I cant email them an infinite
	 * amount of times! The question is: do you care the emails have been sent (as in TRUE) or working on it (as in FALSE)?
	 */
	public abstract boolean isRepeatable();

	/**
	 * Use this only via completeServiceTask() in your code when you want to finish your work. 
	 * @param id ID of the workitem
	 * @param vars map of results
	 * @param wim workitemmanager you're given in executeWorkItem()
	 */
	public void completeServiceTask(long id, Map<String, Object> vars, WorkItemManager wim) {
		// Reset to -1 here, so the load branch below never runs and a new session is always
		// created.
		sessionId=-1;
		
		if (!localMode) {

			// get new session only if needed
			StatefulKnowledgeSession ksession = null;
			try {
				LOG.info("Getting session "+sessionId);
				if (sessionId != -1) {
					// only load session if needed
					ksession = JPAKnowledgeService.loadStatefulKnowledgeSession(
							this.sessionId, this.kb, null, this.env);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (ksession == null) {

				// no session found, obtain new one
				boolean found=false;
				// Up to five attempts; one counts only when it returns a session with a work item
				// manager.
				for (int i=0; i<5 && !found; i++) {
					try {
						LOG.info("Creating new session, no old session found attempt " + i);
						ksession = JPAKnowledgeService.newStatefulKnowledgeSession(
								this.kb, null, this.env);

						LOG.info("Stored session data " + ksession.getId());
						if (ksession != null && ksession.getWorkItemManager() != null) {
							found=true;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (ksession != null) {
				sessionId = ksession.getId();

				LOG.info("Completing WorkItem: " + id + ", session: " + sessionId);
				// Completes the item through the persisted session, then disposes it; the passed
				// WorkItemManager is unused in this branch.
				try {
					ksession.getWorkItemManager().completeWorkItem(id, vars);
				} finally {
					ksession.dispose();
				}
				LOG.info("Completed WorkItem: " + id + ", session: " + sessionId);
			} else {
				LOG.info("Session not found");
				throw new IllegalStateException("Session not found, WorkItem " + id + " not completed");

			}
			
		} else {
			wim.completeWorkItem(id, vars);
		}
		
		// The record of item id is removed only after completion.
		MetaInfo runningTask = MetaInfo.findSingle(0, "JBPM_RUNNING_TASKS", "RUNNING_TASK_"+id);
		if (runningTask!=null) {
			runningTask.delete();
		}
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		input.readInt();

	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// Only a fixed int is written and read back, so no field survives serialization.
		output.writeInt(5);

	}

}
