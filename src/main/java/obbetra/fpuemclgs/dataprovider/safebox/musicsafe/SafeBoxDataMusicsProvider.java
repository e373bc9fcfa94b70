/*
 * Configures the shared safebox provider for a folder inside the music box: the first mode
 * argument is the music box mode also used by SafeBoxDataMusicProvider, and the second is this
 * folder mode.
 */
package obbetra.fpuemclgs.dataprovider.safebox.musicsafe;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * A folder inside the music box of the safebox (mode 47).
 */
public class SafeBoxDataMusicsProvider extends SafeBoxDataProvider {

	public SafeBoxDataMusicsProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider, Mode.SAFE_BOX_MUSIC_MODE, Mode.SAFE_BOX_MUSICS_MODE);
	}
}
