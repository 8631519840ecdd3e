/*
 * Holds only static string constants, one per share style, with no behaviour. Each value is the
 * key text for its style, so editing a value changes what every user of that constant sees.
 */
package com.ralvero.components.share;

/**
 * Names of the share styles a platform accepts (see ShareComponent.initStyles).
 */
public class ShareStyle {
    public static final String TEXT = "text";
    public static final String TEXTANDIMAGE = "text_and_image";
    public static final String IMAGELOCAL = "image_local";
    public static final String IMAGEURL = "image_url";
    public static final String WEB00 = "web00";
    public static final String WEB11 = "web11";
    public static final String MUSIC11 = "music11";
    public static final String VIDEO11 = "video11";
    public static final String EMOJI = "emoji";
    public static final String MINAPP = "minapp";
}
