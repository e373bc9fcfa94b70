package obbetra.fpuemclgs.util;

import java.util.ArrayList;

/**
 * ArrayList to array conversion for dialog item lists.
 */
public class ArrayListToArray {

	public static CharSequence[] toArray(ArrayList<CharSequence> list) {
		return list.toArray(new CharSequence[list.size()]);
	}
}
