/*
 * Draws each local video row or cell with its name, an optional size and date line, and a
 * thumbnail. Thumbnails load through the base class's processThumbnails, with a generic video icon
 * as the placeholder. getThumb serves them from the lister's LRU cache and creates and stores one
 * on a miss.
 */
package obbetra.fpuemclgs.dataprovider.clss.video.localvideo;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.base.ThumbDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.util.FeUtil;

public class LocalVideoDataViewProvider extends ThumbDataViewProviderBase {

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.video_local);
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.video_local);
	}

	@Override
	public void fillListItemView(LegacyDataViewProviderBase.ListViewHolder vh, int position) {
		LocalVideoDataProvider mdp = (LocalVideoDataProvider) getDataSource();
		File file;
		try {
			file = mdp.getFile(position);
			if (file != null) {
                // Simple lists hide the info line; otherwise it shows the pretty size, a bar and
                // the last-modified time.
                if(!isSimpleList()){
                	vh.tv_file_info.setVisibility(View.VISIBLE);
    				vh.tv_file_info.setText(FeUtil.getPrettyFileSize(file.length()) + " | "
    						+ FeUtil.getLastModifiedString(file.lastModified()));
                }else{
                	vh.tv_file_info.setVisibility(View.GONE);
                }
				
				vh.tv.setText(mdp.getName(position));
				setItemImageView(vh.iv, position);
			}else{
				// With no file, the name and image are left untouched and only the info line is
				// hidden.
				vh.tv_file_info.setVisibility(View.GONE);
			}
		} catch (FileNotFoundException e) {
			vh.tv_file_info.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	@Override
	public void fillGridItemView(LegacyDataViewProviderBase.GridViewHolder vh, int position) {
		LocalVideoDataProvider v = (LocalVideoDataProvider) getDataSource();
		vh.tv.setText(v.getName(position));
		setItemImageView(vh.iv, position);
	}
	
	private void setItemImageView(ImageView iv ,int position){
		processThumbnails(getLister().getResources().getDrawable(R.drawable.img_class_video_icon),iv, position);
	}
	
	@Override
	public Drawable getThumb(String itemTag) {
		Drawable d =  getLister().getLruCache()
				.get(itemTag);
		// On a cache miss the thumbnail is generated, and any Throwable falls back to the default
		// video icon, which is then cached under the same tag. A null result is returned without
		// caching, so the next call tries again.
		if(d == null ){
			try {
				d = getVideoThumb(itemTag);
			} catch (Throwable e) {
				d = getLister().getResources().getDrawable(R.drawable.img_class_video_icon);
			}
			if(d == null){
				return null;
			}
			getLister().getLruCache().put(itemTag, d);
		}
		return d;
	}
	
	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.CLASS_MODE;
	}
}
