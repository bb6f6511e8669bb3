/*
 * Checks the billing-cycle dates that AHAState.getCSD and getCED return for a table of today's
 * dates and cycle start days, with each case's date put in the "aha.today" property, and the unit
 * and one-decimal format of DailyDataUsage.formatSize.
 */
package elleTor.android.AHA;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the usage screens rest on: the cycle's start and end days, the size units. */
@RunWith(FixedDayRunner.class)
public class UsageRulesTest {

	@After
	public void tearDown() {
		System.clearProperty("aha.today");
	}

	@Test
	public void cycleStartAndEndDays() {
		// A start day past a month's end moves the start to the next month's first: day 29 on
		// 20270310 starts 20270301, yet leap 2028 starts 20280229; each end is the day before the
		// next start.
		String[][] cases = {
				// today, cycle start day, start, end
				{ "20261217", "1", "20261201", "20261231" },
				{ "20261217", "20", "20261120", "20261219" },
				{ "20261225", "20", "20261220", "20270119" },
				{ "20270105", "20", "20261220", "20270119" },
				{ "20261231", "31", "20261231", "20270130" },
				{ "20270131", "31", "20270131", "20270228" },
				{ "20280131", "30", "20280130", "20280229" },
				{ "20270215", "1", "20270201", "20270228" },
				{ "20280215", "1", "20280201", "20280229" },
				{ "20270310", "29", "20270301", "20270328" },
				{ "20280310", "29", "20280229", "20280328" },
				{ "20270310", "30", "20270301", "20270329" },
				{ "20270415", "1", "20270401", "20270430" },
				{ "20270501", "31", "20270501", "20270530" },
				{ "20270430", "31", "20270331", "20270430" },
		};
		for (String[] c : cases) {
			System.setProperty("aha.today", c[0]);
			int day = Integer.parseInt(c[1]);
			assertEquals("start on " + c[0] + " for day " + day, c[2], AHAState.Instance.getCSD(day));
			assertEquals("end on " + c[0] + " for day " + day, c[3], AHAState.Instance.getCED(day));
		}
	}

	@Test
	public void sizesAreShownInTheLargestUnitBelow1024() {
		assertEquals("0.0 B", DailyDataUsage.formatSize(0L));
		assertEquals("1023.0 B", DailyDataUsage.formatSize(1023L));
		assertEquals("1.5 KB", DailyDataUsage.formatSize(1536L));
		assertEquals("1.0 MB", DailyDataUsage.formatSize(1L << 20));
		assertEquals("2.0 GB", DailyDataUsage.formatSize(2L << 30));
		// TB is the largest unit, so 2^50 bytes shows as 1024.0 TB.
		assertEquals("1024.0 TB", DailyDataUsage.formatSize(1L << 50));
	}
}
