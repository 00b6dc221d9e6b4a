package media.uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;

/** The container formats the player reads attachments in: ExoPlayer's default set. */
public class UriExtractorsFactory extends DefaultExtractorsFactory {
}
