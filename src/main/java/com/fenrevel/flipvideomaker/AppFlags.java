package com.fenrevel.flipvideomaker;

/**
 * State shared between the trim screen, the export service and the progress screen.
 */
public class AppFlags {
    public static boolean isVideoConversionProgress = false;
    public static boolean isVideoDeleteConversionProgress = false;
    /** Source video of the running export. */
    public static String strVidPath;
    /** Output file of the running export. */
    public static String strname;
    /** Frame rate the export records at; reset to 24 after each export. */
    public static double frameValue = 24;
    public static double originalframeValue;
    /** Export progress, 0 to 100. */
    public static int progressVal = 0;
    /** 0 while the picture is written, 1 while the sound is. */
    public static int vidProcess = 0;
}
