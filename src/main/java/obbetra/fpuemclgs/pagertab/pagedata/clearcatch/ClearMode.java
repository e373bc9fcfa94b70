/*
 * Holds one cleanup row's label text and icon resource.
 */
package obbetra.fpuemclgs.pagertab.pagedata.clearcatch;

public class ClearMode {
	public long clear_size;
	public String describ;
	public int iconRes;
}
