package com.zentatec.forevermapng.util;

/**
 * Only the members MapDAO's schema repair calls, until the settings issue brings the sound-files parser
 * (this file gives way to that one at the merge): parse() reads nothing and reports itself finished.
 */
public class SoundDataParser {

    public static volatile boolean allOperationsAreFinished;

    public SoundDataParser(boolean mustParseFromApplication) {
    }

    public void parse() {
        allOperationsAreFinished = true;
    }
}
