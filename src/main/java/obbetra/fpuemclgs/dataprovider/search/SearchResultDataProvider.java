package obbetra.fpuemclgs.dataprovider.search;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.SDCardScanner;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataProviderBase;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The search results page (mode 11): the files and folders under a base folder whose name
 * contains a keyword, optionally only those of one kind. Its url is made by buildUrl.
 */
public class SearchResultDataProvider extends FileListDataProviderBase {

	private String mKeyword = "";
	private String mBase = "";

	public SearchResultDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp);
	}

	/**
	 * The url of a search for keyword under the folder base (may be null, as for the app search);
	 * kind is the handle mode of a category page (15 music, 16 doc, 17 apk, 20 archive, 36 e-book,
	 * 39/40 pictures, 51 video) to keep only files of that kind, or 0.
	 */
	public static String buildUrl(String keyword, String base, int kind) {
		StringBuilder url = new StringBuilder("search://local?keyword=").append(Uri.encode(keyword));
		if (base != null)
			url.append("&path=").append(Uri.encode(base));
		return url.append("&kind=").append(kind).toString();
	}

	public static String getKeyword(String url) {
		String keyword = Uri.parse(url).getQueryParameter("keyword");
		return keyword == null ? "" : keyword;
	}

	@Override
	protected List<FeLogicFile> listFiles(String url) {
		Uri uri = Uri.parse(url);
		mKeyword = getKeyword(url);
		mBase = uri.getQueryParameter("path");
		String kind = uri.getQueryParameter("kind");
		if (mBase == null || mKeyword.length() == 0)
			return null;
		List<FeLogicFile> found = SDCardScanner.getSearchResultForType(
				LocalNormalFileDataProvider.getLocalFeLogicFileInstance(mBase), mKeyword);
		int k = kind == null ? 0 : Integer.parseInt(kind);
		String[] suffixes = getKindSuffixes(k);
		if (found == null || (suffixes == null && k != Mode.CLASS_MUSIC_MODE))
			return found;
		List<FeLogicFile> out = new ArrayList<FeLogicFile>();
		for (FeLogicFile f : found) {
			if (f.getType() == 0 && isOfKind(f.getName(), k, suffixes))
				out.add(f);
		}
		return out;
	}

	/**
	 * Whether a file name is of the kind: music (15) by its audio type, the others by extension.
	 */
	private static boolean isOfKind(String name, int kind, String[] suffixes) {
		if (kind == Mode.CLASS_MUSIC_MODE)
			return FileOperator.getContentType(FileOperator.getExtendFileName(name)).startsWith(
					"audio/");
		name = name.toLowerCase();
		for (String s : suffixes) {
			if (name.endsWith("." + s.toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * The extensions of a category page's kind, or null for no filter.
	 */
	private static String[] getKindSuffixes(int kind) {
		switch (kind) {
		case Mode.CLASS_DOC_MODE:
			return FileOperator.doc_extend_name;
		case Mode.CLASS_APK_MODE:
			return FileOperator.apk_extend_name;
		case Mode.CLASS_COMPRESS_PACK_MODE:
			return FileOperator.compressedFormats;
		case Mode.CLASS_EBOOK:
			return FileOperator.ebook_extend_name;
		case Mode.CLASS_IMAGE_PHOTOS:
		case Mode.CLASS_IMAGE_PICTURES:
			return FileOperator.image_extend_name;
		case Mode.CLASS_VIDEO_LOCAL:
			return FileOperator.video_extend_name;
		default:
			return null;
		}
	}

	public String getKeyword() {
		return mKeyword;
	}

	public String getBase() {
		return mBase;
	}

	@Override
	public int getHandleMode() {
		return Mode.SEARCH_RESULT_MODE;
	}
}
