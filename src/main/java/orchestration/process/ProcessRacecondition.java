/*
 * Builds a knowledge base from the classpath BPMN file and starts process "com.sample.umpa" in a
 * new in-memory stateful session, passing the current time as text twice and a cutoff ninety days
 * earlier.
 */
package orchestration.process;

import java.util.HashMap;
import java.util.Map;

import org.drools.KnowledgeBase;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.runtime.StatefulKnowledgeSession;

public class ProcessRacecondition {
	
	public static final void main(String[] args) throws Exception {
        KnowledgeBase kbase = readKnowledgeBase();
        StatefulKnowledgeSession ksession = kbase.newStatefulKnowledgeSession();

        // start a new process instance
        Map<String, Object> arguments = new HashMap<String, Object>();
        long time = System.currentTimeMillis();
        arguments.put("currenttime",time+"");
        // Ninety days in milliseconds: 1000*3600*24*90 = 7,776,000,000, which needs the long
        // literals to avoid int overflow; this value stays a Long while the other two are Strings.
        arguments.put("backtracktime",time-1000l*3600l*24l*90l);
        arguments.put("starttime", time+"");
        ksession.startProcess("com.sample.umpa", arguments);
    }

	private static KnowledgeBase readKnowledgeBase() throws Exception {
		KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
		// The definition is compiled as BPMN2, and newKnowledgeBase then builds from it.
		kbuilder.add(ResourceFactory.newClassPathResource("raceCondition.bpmn"), ResourceType.BPMN2);
		return kbuilder.newKnowledgeBase();
	}
}
