package elleTor.android.AHA;

public interface IAHAPostUsageFetchListener {

	/**
	 * Called once a usage fetch ends, with the flags that fetch produced.
	 */
	public void afterFetch(Integer flags);
}
