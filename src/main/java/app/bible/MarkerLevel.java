/*
 * AudioTrack.isPhraseLevel and Term.getPhrase test timings for PHRASE_LEVEL.
 */
package app.bible;

/**
 * How finely an audio file's timings mark the text.
 */
public enum MarkerLevel {
	NONE,
	PHRASE_LEVEL,
	VERSE_LEVEL
}
