/*
 * Fills list rows and grid cells for the music category by reading MusicDataProvider by position.
 * The secondary text is chosen from the static curShowNameType that the provider's sorting sets.
 * Thumbnails are looked up in the lister's LRU cache by path, with the music icon used as a
 * fallback.
 */
package obbetra.fpuemclgs.dataprovider.clss.music;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.base.ThumbDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.util.FeUtil;

public class MusicDataViewProvider extends ThumbDataViewProviderBase {

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.CLASS_MODE;
	}

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.music);
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.music);
	}

	/**
	 * A simple list or a null file hides the info line. Otherwise the info line shows artist and
	 * album details for the song, artist and album modes, or size and date for any other mode.
	 */
	@Override
	public void fillListItemView(LegacyDataViewProviderBase.ListViewHolder vh, int pos) {
		final MusicDataProvider mdp = (MusicDataProvider) getDataSource();
		File file;
		try {
			file = mdp.getFile(pos);
			if (file!=null) {
				if(!isSimpleList()){
					vh.tv_file_info.setVisibility(View.VISIBLE);
					if(MusicDataProvider.curShowNameType==R.string.sort_by_song){
						vh.tv_file_info.setText(mdp.getArtist(pos)+" - "+mdp.getAlbum(pos));
					}else if(MusicDataProvider.curShowNameType==R.string.sort_by_songer){
						vh.tv_file_info.setText(mdp.getArtist(pos));
					}else if(MusicDataProvider.curShowNameType==R.string.sort_by_album){
						vh.tv_file_info.setText(mdp.getAlbum(pos));
					}else{
						// Shows something like the pretty-printed size, then " | ", then the
						// last-modified text.
						vh.tv_file_info.setText(FeUtil.getPrettyFileSize(file.length())+" | "+FeUtil.getLastModifiedString(file.lastModified()));
					}
					
				}else{
					vh.tv_file_info.setVisibility(View.GONE);
				}
				
				vh.tv.setText(mdp.getName(pos));
				Drawable draw = getLister().getResources().getDrawable(R.drawable.img_class_music_icon);
				processThumbnails(draw, vh.iv, pos);
			} else {
				vh.tv_file_info.setVisibility(View.GONE);
			}
		} catch (FileNotFoundException e) {
			vh.tv_file_info.setVisibility(View.GONE);
			e.printStackTrace();
		}

	}

	@Override
	public void fillGridItemView(LegacyDataViewProviderBase.GridViewHolder vh, int pos) {
		MusicDataProvider m=(MusicDataProvider) getDataSource();
		String str="";

		if(MusicDataProvider.curShowNameType==R.string.sort_by_songer||MusicDataProvider.curShowNameType==R.string.sort_by_album){
			str="\n"+m.getContentsNames().get(pos);
		}
		// The grid text is the name followed by a newline: "artist - album" for sort_by_song, the
		// artist or the album for those two modes, and nothing extra for any other mode.
		if(MusicDataProvider.curShowNameType==R.string.sort_by_song){
			str="\n"+m.getArtist(pos)+" - "+m.getAlbum(pos);
		}else if(MusicDataProvider.curShowNameType==R.string.sort_by_songer){
			str="\n"+m.getArtist(pos);
		}else if(MusicDataProvider.curShowNameType==R.string.sort_by_album){
			str="\n"+m.getAlbum(pos);
		}
		vh.tv.setText(m.getName(pos)+str);
		Drawable draw = getLister().getResources().getDrawable(R.drawable.img_class_music_icon);
		processThumbnails(draw, vh.iv, pos);

	}

	/**
	 * A failed load falls back to the music icon, and either result is cached under the path, so a
	 * failure is not retried while that entry stays in the cache.
	 */
	@Override
	public Drawable getThumb(String path) {
		Drawable draw = getLister().getLruCache().get(path);
		if (draw == null) {
			try {
				draw = getMusicThumb(path);
			} catch (Throwable e1) {
				draw = getLister().getResources().getDrawable(R.drawable.img_class_music_icon);
	
			}
			getLister().getLruCache().put(path, draw);
		}
		return draw;
	}
}
