/*
 * Describes a section's audio: its number, duration, timing file and the list of files it plays,
 * each a Device with a source type. Most answers come from that list. With no file, the section
 * continues the previous page's audio or plays silence for its duration. The source types decide
 * whether a file is local, downloadable or streamed.
 */
package app.bible;

import app.caption.Device;
import app.caption.SourceType;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio of one page: its files, their timings and the section's duration.
 */
public class Audio {

	private int number;
	private String title = "";
	/**
	 * Parsed from text by setDuration and held in milliseconds; it also serves as the silence
	 * length of a section without files.
	 */
	private long duration;
	private String timingFile;
	private AudioBackground background = AudioBackground.NONE;
	/**
	 * Kept in order: index 0 is the primary file and index 1 the secondary one.
	 */
	private final List<Device> files = new ArrayList<>();
	private final AudioTrack timings = new AudioTrack();

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * In milliseconds.
	 */
	public long getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = StringUtils.toLong(duration);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBackground(AudioBackground background) {
		this.background = background;
	}

	public AudioTrack getTimings() {
		return timings;
	}

	public boolean hasTimings() {
		return !timings.isEmpty();
	}

	/**
	 * The name of the file that holds the timings, in the book's folder; null when there is none.
	 */
	public String getTimingFile() {
		return timingFile;
	}

	public void setTimingFile(String timingFile) {
		this.timingFile = timingFile;
	}

	/**
	 * The section's first file, which is created when there is none.
	 */
	public Device getFile() {
		// Asking for the file of an empty section adds one. After that, hasSource is true, getMode
		// gives PLAY_FILE and usesDefaultSilence gives false.
		return files.isEmpty() ? createAudio() : files.get(0);
	}


	public List<Device> getSources() {
		// Returns the live list, not a copy, so changes made through it change the section.
		return files;
	}

	/**
	 * A section with no file of its own goes on in the previous page's file.
	 */
	public AudioMode getMode() {
		return hasSource() ? AudioMode.PLAY_FILE : AudioMode.CONTINUE_FROM_PREVIOUS;
	}

	public boolean hasSource() {
		return !files.isEmpty();
	}

	/**
	 * True when the section is read from more than one file.
	 */
	public boolean isMultiple() {
		return files.size() > 1;
	}

	public Device createAudio() {
		Device file = new Device();
		files.add(file);
		return file;
	}

	public boolean hasSourceType(SourceType type) {
		for (Device file : files) {
			if (file.getItemType() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a file comes from a known kind of source.
	 */
	public boolean hasAnyFlag() {
		for (Device file : files) {
			if (file.getItemType() != SourceType.NONE) {
				return true;
			}
		}
		return false;
	}

	public boolean isFlagged() {
		return hasAnyFlag();
	}

	/**
	 * The id of the media source of the section's first file.
	 */
	public String getSourceId() {
		// An empty section reads the label of a fresh Device and, unlike getFile, adds nothing.
		return (files.isEmpty() ? new Device() : files.get(0)).getLabel();
	}

	/**
	 * True when a file can be played now: it is in the app's assets or a local folder, or it
	 * has been downloaded.
	 */
	public boolean isAvailable() {
		for (Device file : files) {
			SourceType type = file.getItemType();
			// Asset and folder files count whatever their state; other files count only when
			// isActive is true.
			if (type == SourceType.ASSETS || type == SourceType.FOLDER || file.isActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a file can be fetched: from a download location or the audio server.
	 */
	public boolean canDownload() {
		return hasSourceType(SourceType.DOWNLOAD) || hasSourceType(SourceType.FCBH);
	}

	/**
	 * True when the files are played from the audio server as they come.
	 */
	public boolean isStreamed() {
		return hasSourceType(SourceType.FCBH);
	}

	public boolean hasSingleFile() {
		return files.size() == 1;
	}

	public boolean hasPrimaryFile() {
		return !files.isEmpty();
	}

	public boolean hasSecondaryFile() {
		return files.size() > 1;
	}

	public Device getSecondaryFile() {
		// Throws IndexOutOfBoundsException with fewer than two files, so check hasSecondaryFile
		// first.
		return files.get(1);
	}

	/**
	 * A section with neither a file nor a length of its own plays the default silence.
	 */
	public boolean usesDefaultSilence() {
		// No files and a duration of 0 give the default silence. No files and a duration of 5000
		// give 5000 ms of silence through getSilenceLength.
		return !hasSource() && duration == 0;
	}

	/**
	 * In milliseconds: how long a section with no file stays silent.
	 */
	public long getSilenceLength() {
		return duration;
	}

	/**
	 * True once the timings have been read from their file.
	 */
	public boolean isLoaded() {
		return timings.isLoaded();
	}

	/**
	 * True when the section goes on in the previous page's file rather than playing one of its own.
	 */
	public boolean isContinuous() {
		return getMode() == AudioMode.CONTINUE_FROM_PREVIOUS;
	}
}
