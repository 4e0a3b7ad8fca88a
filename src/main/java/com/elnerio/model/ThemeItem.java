/*
 * Plain mutable holder; the constructor copies its six arguments into the public fields unchanged,
 * and ThemeAniActivity passes zeros for position and size.
 */
package com.elnerio.model;

/**
 * One animated theme: the folder or server name of its frames, its icon, and where its frames are
 * drawn over the preview.
 */
public class ThemeItem {
    public String link;
    public String icon;
    public float x;
    public float y;
    public float width;
    public float height;

    public ThemeItem(String link, String icon, float x, float y, float width, float height) {
        this.link = link;
        this.icon = icon;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
