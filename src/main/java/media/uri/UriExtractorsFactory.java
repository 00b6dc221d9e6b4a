package media.uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

/** The container formats the player reads attachments in: ExoPlayer's default set. */
public class UriExtractorsFactory implements ExtractorsFactory {
    @Override
    public Extractor[] createExtractors() {
        return new DefaultExtractorsFactory().createExtractors();
    }
}
