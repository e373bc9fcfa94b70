package obbetra.fpuemclgs.util;

import obbetra.fpuemclgs.dataprovider.local.RootFile;

/**
 * Hears of each file and folder FileOperator.localRootCopyTo makes; topCall is true for the item
 * the copy was asked for, false for what lies inside it.
 */
public interface RootCopyListener {

	void onCopy(RootFile src, RootFile dst, boolean topCall);
}
