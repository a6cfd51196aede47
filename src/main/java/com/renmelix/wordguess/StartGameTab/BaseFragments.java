package com.renmelix.wordguess.StartGameTab;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Base of the tab screens: the shared image loader with its display options, the attached
 * activity, and a short sound player.
 */
public class BaseFragments extends Fragment {

	protected ImageLoader imageloader = ImageLoader.getInstance();
	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();
	/**
	 * The activity this fragment is attached to, set in onAttach.
	 */
	protected Context context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		// The loader is one for the whole app and is set up by the first screen attached.
		if (!imageloader.isInited()) {
			imageloader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
		}
	}

	/**
	 * Plays the raw sound once and frees the player when it ends.
	 */
	public void playSoundTap(Context context, int rawId) {
		MediaPlayer player = MediaPlayer.create(context, rawId);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
}
