/*
 * Plain holder of the editor's current paths and theme; reset returns every field to null, so a
 * new edit starts from nothing.
 */
package com.elnerio;

import com.elnerio.model.ThemeItem;

/**
 * What the editor works on: the audio that effects read, the audio that plays and is saved, the
 * recording it started from, the background image and the animated theme.
 */
public class EditSession {
    public String audioPath;
    public String currentAudioPath;
    public String originalAudioPath;
    public String imagePath;
    public ThemeItem theme;

    public void reset() {
        audioPath = null;
        currentAudioPath = null;
        originalAudioPath = null;
        imagePath = null;
        theme = null;
    }
}
