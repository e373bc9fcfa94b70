package com.nostra13.universalimageloader;

import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.holoeverywhere.app.Activity;

import obbetra.fpuemclgs.FeApp;

/**
 * Base of the activities that show images through the image loader; sets the loader up with the
 * app's configuration the first time.
 */
public abstract class BaseActivity extends Activity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!imageLoader.isInited())
			FeApp.iniUILApplicationImageCatch(this);
	}
}
