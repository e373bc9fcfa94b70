/*
 * Plain holder for an application's label, icon and cache size value.
 */
package obbetra.fpuemclgs.pagertab.pagedata.clearcatch;

import android.graphics.drawable.Drawable;

public class OtherInfo {
	public long cachesize;
	public String appLabel;
	public Drawable appIcon;
}
