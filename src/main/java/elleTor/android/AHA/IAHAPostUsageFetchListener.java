package elleTor.android.AHA;

public interface IAHAPostUsageFetchListener {

	/**
	 * Called once a usage fetch ends, with the number of usage rows that fetch inserted.
	 */
	public void afterFetch(Integer rowsInserted);
}
