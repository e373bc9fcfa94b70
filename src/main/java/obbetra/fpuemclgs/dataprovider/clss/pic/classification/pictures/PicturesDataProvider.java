package obbetra.fpuemclgs.dataprovider.clss.pic.classification.pictures;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.SDCardScanner;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataProviderBase;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.photos.PhotosDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.pagertab.pagedata.picture.ImageGalleryActivity;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The pictures outside the camera folders (mode 40), from the storage index.
 */
public class PicturesDataProvider extends FileListDataProviderBase {

	public PicturesDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp);
	}

	@Override
	protected List<FeLogicFile> listFiles(String url) {
		// url is ignored; the list comes from the storage index for the image extensions.
		return SDCardScanner.getSearchResultForType(FileOperator.image_extend_name, this);
	}

	@Override
	protected void onListed(int count) {
		FeApp.getSettings().setPic_class_picture_Count(count);
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_IMAGE_PICTURES;
	}

	/**
	 * Opens the image viewer on all pictures of the page, at the tapped one; in picker mode
	 * returns the file.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		FeLogicFile file = files.get(pos);
		// In file-picker mode a tap returns the chosen file to the caller and closes the lister
		// instead of viewing it.
		if (getLister().isFilePickerMode()) {
			getLister().sendContentBack(new File(file.getPath()));
			getLister().finish();
			return;
		}
		List<String> urls = new ArrayList<String>();
		// The URL array is built in the same order as files, so pos still points at the tapped
		// picture; for example, tapping row 2 starts the gallery at the third URL.
		for (FeLogicFile f : files)
			urls.add("file://" + f.getPath());
		Intent i = new Intent(PhotosDataProvider.ACTION_VIEW_ALL_PIC);
		// setClass makes the intent explicit, so ImageGalleryActivity is the activity started,
		// whatever the action says.
		i.setClass(getLister(), ImageGalleryActivity.class);
		i.putExtra("com.nostra13.universalimageloader.IMAGES", urls.toArray(new String[urls.size()]));
		i.putExtra("com.nostra13.universalimageloader.IMAGE_POSITION", pos);
		getLister().startActivity(i);
	}
}
