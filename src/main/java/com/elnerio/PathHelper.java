/*
 * Derives every storage path from one app folder under external storage, and several getters are
 * aliases of the same folder. The content server's base address comes from a system property with
 * a built-in default. createFolders makes every folder the app writes to, and callers run it
 * before they write files.
 */
package com.elnerio;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * The app's folders, all under one folder on external storage, and the content server's address.
 * The bother images and their thumbnails share the image folder.
 */
public final class PathHelper {
    /**
     * System property that points the app at another content server.
     */
    public static final String SERVER_PROPERTY = "elnerio.server";

    private PathHelper() {
    }

    public static String getAppFolder() {
        return Environment.getExternalStorageDirectory().getPath() + "/Elnerio";
    }

    public static String getServerUrl() {
        // Every server URL is built from this call, so setting the property before any request
        // redirects all of them.
        return System.getProperty(SERVER_PROPERTY, "http://203.0.113.10");
    }

    public static String getThemeListUrl() {
        return getServerUrl() + "/themes.json";
    }

    public static void createFolders() {
        // getTempPath("") and getDownloadPath("") give the effect and download folders with a
        // trailing slash, which mkdirs accepts.
        String[] folders = {getAudioDir(), getImageFolder(), getThemeFolder(), getSoundFolder(), getFramesFolder(),
                getTempFolder(), getTempPath(""), getSaveFolder(), getDownloadPath("")};
        for (String folder : folders) {
            // mkdirs also makes missing parents and does nothing for a folder that already exists.
            new File(folder).mkdirs();
        }
    }

    public static void createDirectories() {
        createFolders();
    }

    /**
     * Creates an empty file, and its folder when missing; an existing file is left as it is.
     */
    public static void createFile(String dir, String name) throws IOException {
        new File(dir).mkdirs();
        new File(dir, name).createNewFile();
    }

    public static String getAudioDir() {
        return getAppFolder() + "/audio";
    }

    /**
     * Recordings and cut clips go straight into the audio folder.
     */
    public static String getRecordPath(String name) {
        return getAudioDir() + "/" + name;
    }

    public static String getImageFolder() {
        return getAppFolder() + "/bother";
    }

    public static String getImagePath(String name) {
        return getImageFolder() + "/" + name;
    }

    public static String getThumbFolder() {
        // The thumbnail, bother and image getters all name one folder, so a downloaded background
        // is its own thumbnail.
        return getImageFolder();
    }

    public static String getBotherDir() {
        return getImageFolder();
    }

    /**
     * Relative to the app folder, so "bother/bother1.png" lies in the image folder.
     */
    public static String getBotherPath(String name) {
        return getAppFolder() + "/" + name;
    }

    public static String getThemeFolder() {
        return getAppFolder() + "/theme";
    }

    public static String getThemeDir() {
        return getThemeFolder();
    }

    public static String getThemePath(String name) {
        return getThemeFolder() + "/" + name;
    }

    public static String getSoundFolder() {
        return getAppFolder() + "/sound";
    }

    public static String getSoundPath(String name) {
        return getSoundFolder() + "/" + name;
    }

    public static String getSourceAudioDir() {
        // Source audio and sounds share the sound folder.
        return getSoundFolder();
    }

    public static String getSourceAudioPath(String name) {
        return getSoundPath(name);
    }

    public static String getFramesFolder() {
        return getAppFolder() + "/frames";
    }

    public static String getAnimatorDir() {
        // Animator frames live in the frames folder, which ThemeAniActivity lists first as a
        // theme.
        return getFramesFolder();
    }

    public static String getAnimatorPath(String name) {
        return getFramesFolder() + "/" + name;
    }

    public static String getTempFolder() {
        return getAppFolder() + "/temp";
    }

    /**
     * The effects' outputs lie in a folder of their own, not in getTempFolder(): saving a video and
     * the exit wipe that one, and a saved video must still read the current effect's audio.
     */
    public static String getTempPath(String name) {
        return getAppFolder() + "/effect/" + name;
    }

    /**
     * Saved audio and videos share this folder, which the gallery lists.
     */
    public static String getSaveFolder() {
        return getAppFolder() + "/save";
    }

    public static String getVideoPath(String name) {
        // For example getVideoPath("a.mp4") gives the app folder followed by /save/a.mp4.
        return getSaveFolder() + "/" + name;
    }

    public static String getDownloadPath(String name) {
        // ThemeAniActivity reads each entry here as a theme folder.
        return getAppFolder() + "/download/" + name;
    }
}
