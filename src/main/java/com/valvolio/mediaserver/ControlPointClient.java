package com.valvolio.mediaserver;

import android.content.DialogInterface;

import java.io.File;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;

/**
 * The DLNA control point: finds the renderers on the network, lets the user pick one and tells
 * it to play a file, which the renderer then fetches from the media server.
 */
public class ControlPointClient {

	private ControlPointClient() {
	}

	/**
	 * Plays file on a renderer the user picks. Only a local file can be served.
	 */
	public static void binderServer(final FileLister lister, final FeLogicFile file) {
		if (file == null || !new File(file.getPath()).isFile()) {
			Toast.makeText(lister, R.string.dlna_only_local_file, Toast.LENGTH_SHORT).show();
			return;
		}
		final List<DlnaRenderer> renderers = DlnaRenderer.discover();
		if (renderers.isEmpty()) {
			Toast.makeText(lister, R.string.dlna_no_renderer, Toast.LENGTH_SHORT).show();
			return;
		}
		CharSequence[] names = new CharSequence[renderers.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = renderers.get(i).getName();
		}
		new AlertDialog.Builder(lister).setTitle(R.string.dlna_renderers)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						play(lister, renderers.get(which), file.getPath());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private static void play(final FileLister lister, final DlnaRenderer renderer,
			final String path) {
		new Thread() {
			@Override
			public void run() {
				boolean ok;
				try {
					ok = renderer.play(MediaServer.getResourceUrl(lister, path));
				} catch (Exception e) {
					e.printStackTrace();
					ok = false;
				}
				final String text = lister.getString(ok ? R.string.dlna_playing
						: R.string.dlna_play_failed, renderer.getName());
				lister.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(lister, text, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
