package obbetra.fpuemclgs.dataprovider;

public interface FePathDataProvider {
	
	/**
	 * Implementations give a path per time_line and a separate display path.
	 */
	public abstract String getPath(int time_line);
	
	public abstract String getReadablePath();
}
