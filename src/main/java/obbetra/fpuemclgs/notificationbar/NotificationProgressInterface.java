package obbetra.fpuemclgs.notificationbar;

/**
 * changeProgress(length) is relative to progress added earlier; changeProgress(max, index) is
 * absolute.
 */
public interface NotificationProgressInterface {
	void setMaxLength(long length);
	
	void cancel();

	void changeContextTitle(String title);

	void changeProgress(long max, long index);
	
	/**
	 * add the length we get in length
	 * 
	 * @param length
	 */
	void changeProgress(long length);

	boolean hasFinish();
}
