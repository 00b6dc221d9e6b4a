/*
 * Stand-in for the outside transcoding library, which no served package replaces. It does no
 * transcoding: the transcoders copy the source to the output and report the progress.
 */
package media.transcode;

/** The video settings of a transcode; the stand-in keeps the source's. */
public class RenderTarget {
}
