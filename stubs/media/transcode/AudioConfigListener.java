/*
 * Stand-in for the outside transcoding library, which no served package replaces. It does no
 * transcoding: the transcoders copy the source to the output and report the progress.
 */
package media.transcode;

import app.compression.AudioConfig;

/** Chooses the audio settings of a transcode from the source's duration. */
public abstract class AudioConfigListener {
    public abstract void configure(AudioConfig config);
}
