/*
 * A RenderTarget that adds nothing of its own; its constructor ignores the worker it is given.
 */
package app.compression;

import media.transcode.RenderTarget;

import org.garlavio.messenger.worker.AttachmentCompressionWorker;

public class DefaultAudioCompression extends RenderTarget {
	public DefaultAudioCompression(AttachmentCompressionWorker worker) {

	}
}
