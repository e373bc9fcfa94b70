package obbetra.fpuemclgs.dataprovider;

import obbetra.fpuemclgs.FileLister;

/**
 * The data side of a page. onOperationDone gets 0 after a copy, 1 after a cut and 2 after a delete.
 */
public interface FeDataProvider {

	FileLister getLister();

	void deselectAll();

	int getHandleMode();

	void onOperationDone(int code);

	boolean isNeedBackgroudRunning();
}
