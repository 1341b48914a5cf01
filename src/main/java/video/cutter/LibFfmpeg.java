/*
 * Declares static native media operations backed by libraries loaded in the static initializer.
 * Callers pass file paths and option strings and mostly get an int back; getProgress,
 * resetProgress and cancelProcess take no arguments.
 */
package video.cutter;

public class LibFfmpeg
{
    /**
     * Runs once on first use of the class, so every library is loaded before any native method
     * below can be called; a missing library makes class initialization fail.
     */
    static
    {
        System.loadLibrary("FraunhoferAAC");
        System.loadLibrary("mp3lame_3_99_5");
        System.loadLibrary("avutil-54");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("cutter-1");
    }

    public native static String getWHInfo(String inputPath);

    public native static int mergeAudio(String videoPath, String audioPath, String outputPath, String option1, String option2);

    public native static int concat(String[] inputPaths, String outputPath, String option);

    public native static int cut(String inputPath, String outputPath, String start, String end);

    public native static int cutWithCodec(String inputPath, String outputPath, String start, String end);

    public native static int demuxID3(String inputPath, String outputPath, String title, String artist, String album, String option);

    /**
     * With no arguments, whatever it reports cannot come from the caller and must be held on the
     * native side between calls.
     */
    public native static String getProgress();

    public native static String resetProgress();

    public native static int cancelProcess();
}
