/*
 * Picks the audio bitrate from the clip's duration, lowering it as clips get longer; the worker
 * passed to the constructor is not kept.
 */
package app.compression;

import media.transcode.AudioConfigListener;

import org.garlavio.messenger.worker.AttachmentCompressionWorker;

public class AdaptiveRateAudioCompression extends AudioConfigListener {
	public AdaptiveRateAudioCompression(AttachmentCompressionWorker worker) {

	}

	@Override
	public void configure(AudioConfig config) {
		long duration = config.duration;
		// Example: a duration of 45_000 fails the first two tests and gets 56_000; anything above
		// 60_000 gets 48_000.
		config.bitrate =
				duration <= 10_000 ? 96_000 :
						duration <= 30_000 ? 64_000 :
								duration <= 60_000 ? 56_000 :
										48_000;
	}
}
