/*
 * Configures the shared safebox provider for the music box by passing the music box mode as both
 * mode arguments; SafeBoxDataMusicsProvider keeps this first argument and differs only in the
 * second.
 */
package obbetra.fpuemclgs.dataprovider.safebox.musicsafe;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The music box of the safebox (mode 43).
 */
public class SafeBoxDataMusicProvider extends SafeBoxDataProvider {

	public SafeBoxDataMusicProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider, Mode.SAFE_BOX_MUSIC_MODE, Mode.SAFE_BOX_MUSIC_MODE);
	}
}
