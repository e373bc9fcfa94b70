package obbetra.fpuemclgs.util;

import java.util.ArrayList;

/**
 * int[] to ArrayList conversion for menu id arrays.
 */
public class ArrayToArrayList {

	/**
	 * The ids in order, leaving out entries of -1 exactly as MenuIds.toList does, so the position
	 * of a shown item is its index here.
	 */
	public static ArrayList<Integer> toList(int[] ids) {
		ArrayList<Integer> list = new ArrayList<Integer>(ids.length);
		for (int id : ids) {
			if (id == -1)
				continue;
			list.add(id);
		}
		return list;
	}
}
