/*
 * Hides the audio speed option from this settings list when the audio player reports that it is
 * not supported.
 */
package app.reader.fragments;

import app.audio.AudioPlayer;
import app.settings.SettingsList;
import app.ui.BaseReaderFragment;

public class PlaybackSpeedFragment extends BaseReaderFragment {

	@Override
	protected void configureOptions()
	{
		SettingsList settings = getSettingsList();
		if (!AudioPlayer.isSupported()) {
			settings.hideOption("audio-speed");
		}
	}
}
