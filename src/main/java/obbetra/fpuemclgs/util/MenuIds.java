package obbetra.fpuemclgs.util;

import java.util.ArrayList;

import android.content.Context;

/**
 * Menu items from string resource ids.
 */
public class MenuIds {

	/**
	 * The texts of the string ids, in order, for AlertDialog.Builder.setItems. Entries of -1 (items
	 * hidden by the caller) are left out, as ArrayToArrayList.toList leaves them out, so a clicked
	 * position maps to the same id in both.
	 */
	public static CharSequence[] toList(Context context, int[] ids) {
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		for (int id : ids) {
			if (id == -1)
				continue;
			items.add(context.getText(id));
		}
		return items.toArray(new CharSequence[items.size()]);
	}
}
