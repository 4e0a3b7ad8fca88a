/*
 * Returns a one-element list that holds a single FFmpeg command line for the first export step.
 */
package com.elnerio;

import android.content.Context;

import java.util.ArrayList;

/**
 * Builds the first export step: the still image looped for as long as the audio lasts.
 */
public final class FfmpegCommandBuilder {
    private FfmpegCommandBuilder() {
    }

    /**
     * One command line, split on single spaces by the caller, so no path may hold a space.
     */
    public static ArrayList<String> buildCommand(Context context, String audio, String image, String output) {
        ArrayList<String> commands = new ArrayList<String>();
        // -loop 1 repeats the image as 24 fps video, the maps take video from the image and audio
        // from the file, and -shortest ends the output when the audio ends.
        commands.add("-loop 1 -r 24 -i " + image + " -i " + audio
                + " -map 0:v -map 1:a -vcodec mpeg4 -q:v 3 -pix_fmt yuv420p -acodec aac -shortest " + output);
        return commands;
    }
}
