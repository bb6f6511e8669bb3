/*
 * Covers the usage features against ProviderStandIn: syncing the usage table from the report
 * pages, the main screen's cycle and data bars, the usage web report, the period summary and its
 * per-day detail. Each test resets the app state and starts a new ProviderStandIn, which tearDown
 * stops. Expected values come from the account days that ProviderStandIn holds, or from rows a
 * test writes into the usage table itself. All rows are keyed by dates in
 * AHAUsageLoader.DateFormat.
 */
package elleTor.android.AHA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ProviderStandIn;

/** Usage sync, account summary, usage web report, usage summary, daily detail. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {

	private static final String SYNCED = "AHA data usage synchronized.";
	private static final String NO_USER = "Please set hathway user id in settings first.";
	private ProviderStandIn standIn;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetApp();
		standIn = TestSupport.standIn(true, true);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/**
	 * Counts back from today's calendar and formats the date as the loader stores it, so rows
	 * written here and rows from the pages share the same keys.
	 */
	private static String day(int daysBefore) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysBefore);
		return AHAUsageLoader.DateFormat.format(c.getTime());
	}

	private static void store(int daysBefore, long download, long upload) {
		ContentValues v = new ContentValues();
		v.put(AHAUsageDBHelper.COLUMN_DATE, day(daysBefore));
		v.put(AHAUsageDBHelper.COLUMN_DOWNLOAD, download);
		v.put(AHAUsageDBHelper.COLUMN_UPLOAD, upload);
		AHAUsageDBHelper.getInstance().getWritableDatabase().insert(AHAUsageDBHelper.TABLE_USAGE, null, v);
	}

	/** The usage table: date -> {download, upload}. */
	private static Map<String, long[]> table() {
		Map<String, long[]> rows = new TreeMap<>();
		// Columns D, DL and UL are the date, the download and the upload. A second row for the
		// same date fails the test.
		try (Cursor c = AHAUsageDBHelper.getInstance().getReadableDatabase().rawQuery("select D, DL, UL from usage", null)) {
			while (c.moveToNext())
				assertNull("one row a day", rows.put(c.getString(0), new long[] { c.getLong(1), c.getLong(2) }));
		}
		return rows;
	}

	/** The table as the stand-in's pages give the account's days. */
	private Map<String, long[]> pages(String user) {
		Map<String, long[]> rows = new TreeMap<>();
		// Each account day is {days before today, upload, download}; here it is reordered into the
		// table's {download, upload}.
		for (long[] d : standIn.accounts.get(user).days)
			rows.put(day((int) d[0]), new long[] { d[2], d[1] });
		return rows;
	}

	/** Runs a sync as Android does: the background work, then the main looper, until the toast. */
	private static void sync(Runnable click) throws Exception {
		// A sync counts as finished when a new toast appears. Each wait idles the main looper so
		// that results posted from the background reach the main thread. It gives up after 500
		// waits of 20 ms, about 10 seconds.
		int toasts = ShadowToast.shownToastCount();
		click.run();
		for (int waited = 0; ShadowToast.shownToastCount() == toasts; waited++) {
			assertTrue("the sync ends", waited < 500);
			Thread.sleep(20);
			TestSupport.idle();
		}
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String bar(AHAActivity main, int id, int label) {
		// A bar's second child is the group of its labels; the caller picks one label by its
		// index.
		ViewGroup labels = (ViewGroup) ((ViewGroup) main.findViewById(id)).getChildAt(1);
		return ((TextView) labels.getChildAt(label)).getText().toString();
	}

	@Test
	public void syncFillsTheUsageTableFromTheReportPages() throws Exception {
		TestSupport.settings(R.string.prefUserIdKey, "alice");
		AHAActivity main = Robolectric.setupActivity(AHAActivity.class);
		// Before any sync, the time label reads Never.
		assertEquals("Usage Sync At: Never", text(main.getWindow().getDecorView(), R.id.tvLastRefreshAt));
		sync(() -> main.findViewById(R.id.btnSyncUsage).performClick());
		assertEquals(SYNCED, ShadowToast.getTextOfLatestToast());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("1001001", sp.getString(main.getString(R.string.prefAccountKey), ""));
		// The account number, and the values under the literal keys rp, fu and pp, are taken from
		// the account pages.
		assertEquals("RP7 FU1 PP30", sp.getString("rp", "") + " " + sp.getString("fu", "") + " " + sp.getString("pp", ""));
		Map<String, long[]> expected = pages("alice");
		Map<String, long[]> rows = table();
		// Each day the pages list, and no other day, must become one row holding the same download
		// and upload.
		assertEquals(expected.keySet(), rows.keySet());
		for (String d : expected.keySet())
			assertEquals(d, expected.get(d)[0] + "/" + expected.get(d)[1], rows.get(d)[0] + "/" + rows.get(d)[1]);
		assertNotEquals("Usage Sync At: Never", text(main.getWindow().getDecorView(), R.id.tvLastRefreshAt));

		// Today's row is changed and synced again. The second sync must restore the page's value
		// without adding any rows.
		AHAUsageDBHelper.getInstance().getWritableDatabase().execSQL("update usage set DL = 1 where D = ?", new Object[] { day(0) });
		sync(() -> main.syncUsage(null));
		assertEquals(expected.get(day(0))[0], table().get(day(0))[0]);
		assertEquals(expected.size(), table().size());
	}

	@Test
	public void syncNeedsAKnownUserId() throws Exception {
		AHAActivity main = Robolectric.setupActivity(AHAActivity.class);
		// With no user id stored, the toast appears at once, so no wait is needed.
		main.syncUsage(null);
		assertEquals(NO_USER, ShadowToast.getTextOfLatestToast());
		TestSupport.settings(R.string.prefUserIdKey, "nobody");
		// An unknown user id still ends with a toast, but it writes no rows and leaves RP empty.
		sync(() -> main.syncUsage(null));
		assertTrue(table().isEmpty());
		assertEquals("", AHAState.Instance.RP);
	}

	@Test
	public void theUsagePagesDateFormatIsDetected() throws Exception {
		TestSupport.settings(R.string.prefUserIdKey, "bob");
		sync(() -> Robolectric.setupActivity(AHAActivity.class).syncUsage(null));
		// Every row for this account must land on the same date key as its page day.
		assertEquals(pages("bob").keySet(), table().keySet());
	}

	@Test
	public void theDateFormatIsDetectedWhenTheNewestRowIsDaysOld() throws Exception {
		// Moves every day three days further back, so the newest row is no longer today's.
		standIn.accounts.get("alice").days.forEach(d -> d[0] += 3);
		TestSupport.settings(R.string.prefUserIdKey, "alice");
		sync(() -> Robolectric.setupActivity(AHAActivity.class).syncUsage(null));
		assertEquals(pages("alice").keySet(), table().keySet());
	}

	@Test
	public void theMainScreenShowsTheCycleDaysAndTheDataUsedAgainstTheLimit() {
		// 128 MB today and 1 GB forty days ago. With the default cycle start of day 1, the old row
		// lies outside the current cycle.
		store(0, 100L << 20, 28L << 20);
		store(40, 1L << 30, 0);
		AHAActivity main = Robolectric.setupActivity(AHAActivity.class);
		// While no limit is stored, the percentage label is empty.
		assertEquals("", bar(main, R.id.pBarData, 0));
		Calendar today = Calendar.getInstance();
		// The days bar shows today's day of the month against the month's length.
		assertEquals(today.get(Calendar.DAY_OF_MONTH) + " of " + today.getActualMaximum(Calendar.DAY_OF_MONTH) + " Days",
				bar(main, R.id.pBarDays, 1));

		TestSupport.settings(R.string.prefFUPLimitKey, String.valueOf(1L << 30));
		main = Robolectric.setupActivity(AHAActivity.class);
		// Only the 128 MB counts against the 1 GB limit: 134217728 / 1073741824 = 12.5%.
		assertEquals("12.5%", bar(main, R.id.pBarData, 0));
		assertEquals("128.0 MB/1.0 GB", bar(main, R.id.pBarData, 1));
	}

	@Test
	public void theUsageReportOpensForTheUserIdAndReloads() {
		AHAActivity main = Robolectric.setupActivity(AHAActivity.class);
		main.showUsage(null);
		assertEquals(NO_USER, ShadowToast.getTextOfLatestToast());
		TestSupport.settings(R.string.prefUserIdKey, "alice");
		main.showUsage(null);
		Intent report = shadowOf(main).getNextStartedActivity();
		AHAUsageActivity usage = Robolectric.buildActivity(AHAUsageActivity.class, report).setup().get();
		WebView web = (WebView) usage.findViewById(R.id.webview);
		// The report URL is on the usage host and carries the user id as USERNAME.
		assertEquals("http://" + ProviderStandIn.USAGE + "/mqsweb/Reports/ServiceUsageReport.asp?USERNAME=alice",
				shadowOf(web).getLastLoadedUrl());
		// The refresh item reloads the page that is already loaded, exactly once.
		shadowOf(usage).clickMenuItem(R.id.mnuItemRefresh);
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	private static ListView summaryList(AHAUsageSummaryActivity summary) {
		return (ListView) summary.findViewById(R.id.lstViewDataPoints);
	}

	private static View summaryRow(AHAUsageSummaryActivity summary, int i) {
		ListView list = summaryList(summary);
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void theSummaryTotalsEachPeriodAndItsMenuSyncs() throws Exception {
		// Cycle start day 5, so THIS MONTH starts on getCSD() for day 5.
		TestSupport.settings(R.string.prefUserIdKey, "alice", R.string.prefCycleStartDateKey, "5");
		AHAUsageSummaryActivity summary = Robolectric.setupActivity(AHAUsageSummaryActivity.class);
		// Before the sync, ALL TIME (row 4) totals 0.0 B and shows the same date range as TODAY
		// (row 0).
		assertEquals("0.0 B", text(summaryRow(summary, 4), R.id.tvTotalUsage));
		assertEquals(text(summaryRow(summary, 0), R.id.tvDateRange), text(summaryRow(summary, 4), R.id.tvDateRange));
		sync(() -> shadowOf(summary).clickMenuItem(R.id.mnuItemSyncUsage));

		// THIS WEEK runs from day(6) to today but never starts before the cycle start: it takes
		// whichever of the two dates is later in string order.
		String csd = AHAState.Instance.getCSD(), weekStart = day(6).compareTo(csd) <= 0 ? csd : day(6);
		// Each period is a title, its first day and, when it does not end today, its last day. ALL
		// TIME starts at "0", which sorts below every date key.
		String[][] periods = { { "TODAY SO FAR", day(0) }, { "YESTERDAY", day(1), day(1) },
				{ "THIS WEEK", weekStart }, { "THIS MONTH", csd }, { "ALL TIME", "0" } };
		for (int i = 0; i < periods.length; i++) {
			long down = 0, up = 0;
			String to = periods[i].length > 2 ? periods[i][2] : day(0);
			// Sums the page days inside the inclusive range, which the summary row must match.
			for (Map.Entry<String, long[]> d : pages("alice").entrySet())
				if (d.getKey().compareTo(periods[i][1]) >= 0 && d.getKey().compareTo(to) <= 0) {
					down += d.getValue()[0];
					up += d.getValue()[1];
				}
			View row = summaryRow(summary, i);
			assertEquals(periods[i][0], text(row, R.id.tvTitle));
			assertEquals(periods[i][0], DailyDataUsage.formatSize(down + up), text(row, R.id.tvTotalUsage));
			assertEquals(DailyDataUsage.formatSize(down), text(row, R.id.tvDownload));
			assertEquals(DailyDataUsage.formatSize(up), text(row, R.id.tvUpload));
		}
	}

	@Test
	public void aSummaryRowOpensItsDaysNewestFirst() {
		// Rows are stored out of date order, with totals of 3 MB three days ago, 2 MB today (1 MB
		// down, 1 MB up) and 2 MB yesterday.
		store(3, 3L << 20, 0);
		store(0, 1L << 20, 1L << 20);
		store(1, 2L << 20, 0);
		AHAUsageSummaryActivity summary = Robolectric.setupActivity(AHAUsageSummaryActivity.class);
		// Row 4 is ALL TIME; its view is built before the click.
		summaryRow(summary, 4);
		summaryList(summary).performItemClick(null, 4, 0);
		Intent detail = shadowOf(summary).getNextStartedActivity();
		DetailedDataView view = Robolectric.buildActivity(DetailedDataView.class, detail).setup().get();
		assertEquals("Usage: ALL TIME", view.getTitle().toString());
		TableLayout table = (TableLayout) view.findViewById(R.id.tbDataDetail);
		// Newest first: today 2 MB, yesterday 2 MB, three days ago 3 MB.
		String[] totals = { "2.0 MB", "2.0 MB", "3.0 MB" };
		assertEquals(totals.length, table.getChildCount());
		for (int i = 0; i < totals.length; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			assertEquals(totals[i], ((TextView) row.getChildAt(1)).getText().toString());
			// Row backgrounds alternate, with row 0 taking the even-row colour.
			int colour = view.getResources().getColor(i % 2 == 0 ? R.color.table_even_row_background : R.color.table_odd_row_background);
			assertEquals(colour, ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());
		}
		// The first row's date is today in dd-MMM-yy, which confirms the newest-first order.
		assertEquals(new java.text.SimpleDateFormat("dd-MMM-yy").format(Calendar.getInstance().getTime()),
				((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
	}
}
