/*
 * Runs ProcessRacecondition.main with standard output captured and checks the single line it
 * prints: the start time must equal the current time, and the backtrack time must be exactly
 * 7776000000 less than the current time.
 */
package orchestration.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ProcessRaceconditionTest {

	@Test
	public void mainPrintsTheTimesItStartsTheProcessWith() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ProcessRacecondition.main(new String[0]);
		} finally {
			// Restoring the real stream in finally keeps later tests printing normally, even when
			// main throws.
			System.setOut(out);
		}
		Matcher line = Pattern.compile("currenttime=(\\d+) backtracktime=(\\d+) starttime=(\\d+)").matcher(printed.toString().trim());
		assertTrue(printed.toString(), line.matches());
		assertEquals(line.group(1), line.group(3));
		assertEquals(7776000000L, Long.parseLong(line.group(1)) - Long.parseLong(line.group(2)));
	}
}
