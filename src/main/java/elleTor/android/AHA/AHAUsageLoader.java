/*
 * Downloads a subscriber's usage report pages over HTTP, scrapes the per-day rows with Jsoup and
 * stores them in the usage table of AHAUsageDBHelper. fetchDataUsage runs the work on an
 * AsyncTask. When RP is unset, initialize first fills the account details in AHAState from the
 * summary page. getRawRows then reads the details page built from those details and merges its
 * rows with the dates already stored. When the task finishes, the registered listener gets the
 * number of inserted rows and a new fetch can start.
 */
package elleTor.android.AHA;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AHAUsageLoader {

    private static AHAUsageLoader instance;
    /**
     * Its output is parsed as an integer, so each day becomes a number whose numeric order matches
     * date order.
     */
    public static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
    private IAHAPostUsageFetchListener _postFetchListener;
    /**
     * Non-null while a fetch runs, so a second fetchDataUsage call during that time is ignored;
     * onPostExecute clears it.
     */
    private AsyncTask<String, Integer, Integer> task;

    private AHAUsageLoader() {

    }

    public static AHAUsageLoader getInstance() {
        if (instance == null) {
            instance = new AHAUsageLoader();
        }
        return instance;
    }

    public void fetchDataUsage(final String username, final String fromDate, final String toDate) {
        if (task == null) {
            task = new AsyncTask<String, Integer, Integer>() {
                @Override
                protected Integer doInBackground(String... args) {
                    Integer rowsInserted = 0;

                    // The details page is read only if RP is set, either before the call or by
                    // initialize; otherwise the result stays 0.
                    if ((AHAState.Instance.RP == null || AHAState.Instance.RP.equals(""))) {
                        initialize(args[0]);
                    }
                    if (AHAState.Instance.RP != null && !AHAState.Instance.RP.equals("")) {
                        rowsInserted = getRawRows(args[1], args[2]);
                    }

                    return rowsInserted;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // The toast appears even when nothing was inserted or the scrape failed.
                    AHAApplication.ToastText("AHA data usage synchronized.", Toast.LENGTH_SHORT);
                    if (_postFetchListener != null)
                        _postFetchListener.afterFetch(result);

                    task = null;
                }
            };

            task.execute(username, fromDate, toDate);
        }
    }


    public void setPostUsageFetchListener(IAHAPostUsageFetchListener listener) {
        _postFetchListener = listener;
    }

    /**
     * Failures are only printed, and the method returns true in every case.
     */
    public Boolean initialize(String username) {
        String url = "http://mqr.hathway.com/mqsweb/Reports/ServiceUsageReport.asp?USERNAME=" + username;
        try {
            Document doc = Jsoup.parse(new URL(url).openStream(), "ISO-8859-1", url);
            Elements elms = doc.getElementsByTag("a");
            if (elms != null && !elms.isEmpty()) {
                String href = elms.get(0).attr("href");
                if (href.contains("showUsageDetailsScreen")) {
                    // The quoted, comma-separated arguments inside the parentheses become the
                    // account details, so ('A','B','C','D') yields A, B, C, D, passed as the
                    // second, first, third and fourth values.
                    href = href.substring(href.indexOf('(') + 1);
                    String[] values = href.substring(0, href.indexOf(')')).replace("'", "").split(",");
                    AHAState.Instance.setAccountDetails(values[1], values[0], values[2], values[3]);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public Integer getRawRows(String fromDate, String toDate) {
        SQLiteDatabase db = null;
        Integer rows = 0;
        ArrayList<Integer> lstDates = new ArrayList<Integer>();
        Boolean ignoreStartDateInLst = false;
        try {
            loadDates(lstDates);

            Date today = Calendar.getInstance().getTime();
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -3);

            // loadDates returns dates newest first, so minStartDate is the newest stored day; with
            // an empty table it is three days before today. Only stored days on or after it are
            // replaced below, which in practice means the newest stored day, whose figures may
            // have been partial.
            Integer minStartDate = lstDates.size() > 0 ? lstDates.get(0) : Integer.parseInt(DateFormat.format(cal.getTime()));

            db = AHAUsageDBHelper.getInstance().getWritableDatabase();
            String url = "http://mqr.hathway.com/mqsweb/Reports/UsageDetails.asp?AN=" + AHAState.Instance.AccountNumber + "&FU=" + AHAState.Instance.FU + "&RP=" + AHAState.Instance.RP + "&PP=" + AHAState.Instance.PP;
            Document doc = Jsoup.parse(new URL(url).openStream(), "ISO-8859-1", url);
            Elements cells = doc.select(".labeltext");
            // Each day takes eight .labeltext cells: cell 2 is the date, cell 3 upload and cell 4
            // download. A row is emitted after every eighth cell, so a trailing partial group is
            // dropped.
            int c = 0;
            String date = "", d = "", u = "";
            ArrayList<String[]> rowData = new ArrayList<String[]>();
            for (Element elm : cells) {
                if (c == 2 && elm.hasText()) {
                    date = (elm.text());
                } else if (c == 3 && elm.hasText()) {
                    u = (elm.text());
                } else if (c == 4 && elm.hasText()) {
                    d = (elm.text());
                }
                c++;
                if (c == 8) {
                    // Ordered as date, download, upload to match the insert below.
                    rowData.add(new String[]{date, d, u});
                    date = "";
                    d = "0";
                    u = "0";
                    c = 0;
                }
            }

            // Pick the date format under which the first rows are consecutive days and the newest is not
            // in the future
            String[] formats = new String[]{"d/M/yyyy", "M/d/yyyy"};
            SimpleDateFormat fromFormat = null;
            // Up to four rows are checked. A format passes when each parsed date is within one day
            // of the one before it; the first is compared with today and also passes if it lies
            // before today. If neither format passes, the last one tried, M/d/yyyy, is used. A row
            // that fails to parse throws, and nothing is inserted.
            int testSize = rowData.size() < 4 ? rowData.size() : 4;
            for (int f = 0; f < formats.length; f++) {
                fromFormat = new SimpleDateFormat(formats[f]);
                Date prevD = today, currD;
                int diff;
                Boolean dateFormatDetected = true;
                for (int i = 0; i < testSize; i++) {
                    currD = fromFormat.parse(rowData.get(i)[0]);
                    // Examples: d1 36 hours after d2 gives 1, and 12 hours before gives -1, whose
                    // absolute value is 1.
                    diff = Math.abs(getDateDiffInDays(prevD, currD));
                    if (diff <= 1 || (i == 0 && currD.before(today)))
                        prevD = currD;
                    else {
                        dateFormatDetected = false;
                        break;
                    }
                }

                if (dateFormatDetected)
                    break;
            }

            for (int i = 0; i < rowData.size(); i++) {
                String[] row = rowData.get(i);
                Integer intDate = Integer.parseInt(DateFormat.format(fromFormat.parse(row[0])));

                // A stored day on or after minStartDate is deleted and inserted again with the
                // page's figures. A day not yet stored is inserted. A stored day older than
                // minStartDate is left as it is.
                if (minStartDate <= intDate && lstDates.contains(intDate)) {
                    db.delete(AHAUsageDBHelper.TABLE_USAGE, AHAUsageDBHelper.COLUMN_DATE + "=" + intDate, null);
                }
                if (!lstDates.contains(intDate) || minStartDate <= intDate) {
                    ContentValues values = new ContentValues();
                    values.put(AHAUsageDBHelper.COLUMN_DATE, intDate);
                    values.put(AHAUsageDBHelper.COLUMN_DOWNLOAD, row[1]);
                    values.put(AHAUsageDBHelper.COLUMN_UPLOAD, row[2]);
                    db.insert(AHAUsageDBHelper.TABLE_USAGE, null, values);
                    rows++;
                }
                if (lstDates.contains(intDate)) {
                    // intDate is an Integer, so this removes the value rather than an index.
                    lstDates.remove(intDate);
                }
            }

            // Reached only when every step succeeded; after an exception, rows already inserted
            // stay and their count is still returned.
            AHAState.Instance.setLastUsageSyncAt(new Date());
        } catch (Exception e) {
            Logger.e("Exception in getRawRows method", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return rows;
    }

    public static int getDateDiffInDays(Date d1, Date d2) {
        long diff = d1.getTime() - d2.getTime();
        return (int) Math.floor(diff / (24 * 60 * 60 * 1000.0));
    }

    private void loadDates(ArrayList<Integer> lstDates) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = AHAUsageDBHelper.getInstance().getReadableDatabase();
            // The descending order is what getRawRows relies on to take the newest day as
            // minStartDate.
            cursor = db.query(AHAUsageDBHelper.TABLE_USAGE, new String[]{AHAUsageDBHelper.COLUMN_DATE}, null, null, null, null, AHAUsageDBHelper.COLUMN_DATE + " desc");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                lstDates.add(cursor.getInt(0));
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
