package obbetra.fpuemclgs.dataprovider.base;

import java.util.Set;

/**
 * A provider whose selection can be put on the clipboard.
 */
public interface PasteboardDataProvider {

	Set<Object> getSelectedDataSnapshot();

	Object getSinglePasteDataCopy(int pos);
}
