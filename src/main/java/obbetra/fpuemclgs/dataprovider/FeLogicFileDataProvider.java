package obbetra.fpuemclgs.dataprovider;

/**
 * A provider whose rows are files that can be read and written.
 */
public interface FeLogicFileDataProvider<T> extends FePathDataProvider {

	FeLogicFile getWritableLogicFileFromFullPath(String path);

	FeLogicFile getWritableLogicFile(int pos);

	FeLogicFile getWritableLogicFile(T item);

	FeLogicFile getCurrentPathLogicFile();
}
