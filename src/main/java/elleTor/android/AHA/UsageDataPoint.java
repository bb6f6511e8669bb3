/*
 * Loads usage totals for a date range from the SQLite "usage" table, which holds a date key D and
 * columns DL and UL. A null from means the range runs from the earliest stored day up to to, and
 * LoadTillTo finds that start with min(D). getUsage loads lazily through Load, which sets _usage
 * and _dateRange; LoadData returns the range day by day. Each method opens a readable database and
 * closes the cursor and database in finally. Any exception is printed and swallowed, so the fields
 * keep whatever was set before the failure.
 */
package elleTor.android.AHA;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UsageDataPoint {

	public UsageDataPoint(String from, String to, String label) {
		this._from = from;
		this._to = to;
		this._label = label;
		// Fixed at construction. Even after LoadTillTo fills _from, this object keeps taking the
		// till-to path.
		this._tillTo = from == null;
	}

	private String _from;
	private String _to;
	private String _label;
	private DailyDataUsage _usage;
	private String _dateRange;
	private final boolean _tillTo;

	public String getFrom() {
		return this._from;
	}

	public String getTo() {
		return this._to;
	}

	public String getLabel() {
		return this._label;
	}

	public DailyDataUsage getUsage() {
		return getUsage(false);
	}

	/**
	 * With reload false, the first call loads and later calls reuse the result. If a load fails,
	 * _usage stays null, so each later call tries again.
	 */
	public DailyDataUsage getUsage(Boolean reload) {
		if (_usage == null || reload == true) {
			this.Load();
		}
		return _usage;
	}

	public String getDateRange() {
		return this._dateRange;
	}

	public void Load() {

		if (!this._tillTo) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				long s = (AHAUsageLoader.DateFormat.parse(this._from))
						.getTime();
				// The end is pushed 100000 ms past the start of the to day because formatDateRange
				// treats the end as exclusive. Without it, the to day could drop out of the shown
				// range.
				long end = (AHAUsageLoader.DateFormat.parse(this._to))
						.getTime() + (100000);
				this._dateRange = "["
						+ DateUtils.formatDateRange(AHAApplication.AppContext,
								s, end, DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_MONTH) + "]";

				// open database for reading
				db = AHAUsageDBHelper.getInstance().getReadableDatabase();

				// BETWEEN includes both ends. An aggregate with no GROUP BY always yields exactly
				// one row, so the loop body runs once even when no day matches.
				cursor = db.query("usage",
						new String[] { "sum(DL)", "sum(UL)" },
						"D between ? AND ?", new String[] { this._from,
								this._to }, null, null, null);
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					this._usage = new DailyDataUsage(_label, cursor.getLong(0),
							cursor.getLong(1));
					cursor.moveToNext();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null)
					db.close();
			}
		} else {
			LoadTillTo();
		}
	}

	public void LoadTillTo() {
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = AHAUsageDBHelper.getInstance().getReadableDatabase();
			// Sums every day up to and including _to, and min(D) becomes _from.
			cursor = db.query("usage", new String[] {
					"sum(DL)", "sum(UL)", "min(D)" }, "D <= ?",
					new String[] { this._to }, null, null, null);
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				this._usage = new DailyDataUsage(_label, cursor.getLong(0),
						cursor.getLong(1));
				// A null min(D) means no row lies at or before to; otherwise the start key is read
				// as an int and turned back into a string.
				this._from = cursor.isNull(2) ? null : Integer.toString(cursor.getInt(2));
				cursor.moveToNext();
			}

			// Falls back to _to so the range collapses to the single to day. After this, _from is
			// null only if _to is too, and that leaves _dateRange empty.
			if (this._from == null)
				this._from = this._to;

			if (this._from != null) {
				long s = (AHAUsageLoader.DateFormat.parse(this._from))
						.getTime();
				long e = (AHAUsageLoader.DateFormat.parse(this._to)).getTime()
						+ (100000);
				this._dateRange = "["
						+ DateUtils.formatDateRange(AHAApplication.AppContext,
								s, e, DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_MONTH) + "]";
			} else
				this._dateRange = "";

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.close();
		}
	}

	public List<DailyDataUsage> LoadData() {
		ArrayList<DailyDataUsage> usage = new ArrayList<DailyDataUsage>();
		SQLiteDatabase db = null;
		Cursor cursor = null;

		// Labels take the day, abbreviated month and two-digit year, with month names in the
		// device's default locale.
		SimpleDateFormat lblFormat = new SimpleDateFormat("dd-MMM-yy");

		try {
			db = AHAUsageDBHelper.getInstance().getReadableDatabase();
			// Rows come newest first. Each D is parsed with AHAUsageLoader.DateFormat and
			// re-formatted. Because the catch sits outside the loop, one unparseable D ends the
			// loop, and only the rows before it are returned.
			cursor = db.query("usage", new String[] {
					"D", "DL", "UL" }, "D between ? AND ?", new String[] {
					this._from, this._to }, null, null, "D DESC");
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				DailyDataUsage d = new DailyDataUsage(
						lblFormat
								.format(AHAUsageLoader.DateFormat.parse(cursor
										.getString(0))), cursor.getLong(1),
						cursor.getLong(2));
				usage.add(d);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null)
				db.close();
		}
		return usage;
	}
}
