/*
 * Sets every audio config to a fixed 48000 bitrate, whatever its duration; the worker argument is
 * ignored.
 */
package app.compression;

import media.transcode.AudioConfigListener;

import org.garlavio.messenger.worker.AttachmentCompressionWorker;

public class FixedRateAudioCompression extends AudioConfigListener {
	public FixedRateAudioCompression(AttachmentCompressionWorker worker) {

	}

	@Override
	public void configure(AudioConfig config) {
		config.bitrate = 48000;
	}
}
