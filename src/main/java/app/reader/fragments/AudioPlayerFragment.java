package app.reader.fragments;

import android.util.Log;

import app.bible.Bible;
import app.bible.Locator;
import app.caption.MediaSource;
import app.caption.SourceType;
import audio.AudioRequest;
import media.AudioEvent;
import media.PlaybackState;
import playback.Player;
import playback.PlayRequest;
import streaming.StreamListener;
import widgets.FileEventListener;

public class AudioPlayerFragment extends BaseAudioFragment
{
    /**
     * Routes the outcomes of a file lookup (ready, stream, download, error) back to the fragment.
     */
    class FileEventHandler implements FileEventListener
    {
        final Player player;
        final AudioPlayerFragment	fragment;

        /**
         * Initialize a handler for events on a file needing to be downloaded or streamed, or not being found.
         */
        FileEventHandler(AudioPlayerFragment fragment, Player player)
        {
            this.fragment = fragment;
            this.player = player;
        }

        @Override
        public void onFileReadyForPlayback(AudioEvent event)
        {
            fragment.onAudioState(event);
        }

        @Override
        public void onFileNeedsStreaming(AudioEvent event)
        {
            Log.d("AB-Audio", "Find file #" + event.getIndex() + ": onFileNeedsToBeStreamed");

            MediaSource source = event.getSource();
            SourceType sourceType = source.getType();

            // Only uncached FCBH audio needs a URL fetched first. Every other source is treated as
            // ready to stream.
            if ((sourceType == SourceType.FCBH) && !event.getPlayer().isCached())
            {
                StreamCompletionCallback callback = new StreamCompletionCallback(this, event);

                Bible bible = fragment.getCurrentBible();
                Locator splitId = fragment.getCurrentSelection();

                // The request is built from the current bible and selected page, and autoPlay is
                // passed as true.
                AudioRequest task = new AudioRequest(bible, splitId.getPage(), player.getDataSource().getSourceId(), event.getPlayer());
                fragment.fetchAudioUrl(event.getSource(), task, true, callback);
            }
            else
            {
                onFileReadyForPlayback(event);
            }
        }

        @Override
        public void onFileNeedsDownload(AudioEvent event)
        {
            Log.d("AB-Audio", "Find file #" + event.getIndex() + ": onFileNeedsToBeDownloaded");

            // Assumes download events are PlayRequest instances.
            fragment.attachPlayer((PlayRequest) event);
        }

        @Override
        public void onFileError(AudioEvent event)
        {
            fragment.showAudioNotFound(event.getPlayer().getFilename());
            fragment.applyAudioState(PlaybackState.PAUSED);

            // A pending caller is released even on error so it is not left waiting.
            if (event.isPending())
            {
                event.getCallback().onReady();
            }
        }

        class StreamCompletionCallback implements StreamListener
        {
            final FileEventHandler handler;
            final AudioEvent event;

            StreamCompletionCallback(FileEventHandler handler, AudioEvent event)
            {
                this.handler = handler;
                this.event = event;
            }

            @Override
            public void onStreamReady(AudioRequest task)
            {
                handler.onFileReadyForPlayback(event);
            }

            /**
             * fetchAudioUrl has already shown the error, so this only sets playback to paused.
             */
            @Override
            public void onStreamPaused(AudioRequest task)
            {
                handler.fragment.applyAudioState(PlaybackState.PAUSED);
            }
        }
    }
}
