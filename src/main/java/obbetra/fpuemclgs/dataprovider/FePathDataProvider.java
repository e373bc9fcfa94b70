package obbetra.fpuemclgs.dataprovider;

public interface FePathDataProvider {
	
	/**
	 * Implementations give a path per row position and a separate display path.
	 */
	public abstract String getPath(int pos);
	
	public abstract String getReadablePath();
}
