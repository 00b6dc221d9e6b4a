package app.compression;

/** The audio settings of a transcode: the source's duration in ms and the chosen bitrate. */
public class AudioConfig {
    public long duration;
    public int bitrate;
}
