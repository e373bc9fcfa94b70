package obbetra.fpuemclgs.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.R;

/**
 * Tells the user why an installed plugin cannot be used.
 */
public class PluginDetector {

	/**
	 * The plugin is too old for this app; Update opens its page in the market.
	 */
	public static void showPluginNeedUpdateDialog(final Activity act, final int plugin) {
		new AlertDialog.Builder(act)
				.setTitle(R.string.plugin_title)
				.setMessage(R.string.plugin_need_update)
				.setPositiveButton(R.string.plugin_update,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ PluginManager.getPluginPackage(plugin)));
								try {
									act.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * The plugin is not signed by the maker of this app, so it is not used.
	 */
	public static void showPluginIllegalDialog(Activity act, int plugin) {
		new AlertDialog.Builder(act)
				.setTitle(R.string.plugin_title)
				.setMessage(R.string.plugin_illegal)
				.setPositiveButton(R.string.Okay, null).show();
	}
}
