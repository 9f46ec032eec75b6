package orchestration.utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start point of the back end's workers. Nothing here hands work to workers yet, so it only marks
 * them initialised, once.
 */
public class RabbitTool {

	static final Logger LOG = LoggerFactory.getLogger(RabbitTool.class);

	private static final AtomicBoolean initialised = new AtomicBoolean(false);

	public static void initWorkers() {
		// compareAndSet lets only the first caller on any thread log; later calls do nothing.
		if (initialised.compareAndSet(false, true)) {
			LOG.info("Workers initialised");
		}
	}
}
