package app.contents;

/**
 * What a contents app opens at start: the contents, or the reference read last.
 */
public enum StartupMode {
    SHOW_CONTENTS,
    GO_TO_PREVIOUS_REFERENCE
}
