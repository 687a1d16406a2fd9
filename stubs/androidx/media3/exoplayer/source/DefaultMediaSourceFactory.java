// Stand-in for media3's DefaultMediaSourceFactory: where the player reads media from.
package androidx.media3.exoplayer.source;

import android.content.Context;
import androidx.media3.datasource.DataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory {
    public final DefaultExtractorsFactory extractorsFactory;
    public DataSource.Factory dataSourceFactory;

    /**
     * The context is ignored and dataSourceFactory stays null until set, unlike media3.
     */
    public DefaultMediaSourceFactory(Context context, DefaultExtractorsFactory extractorsFactory) {
        this.extractorsFactory = extractorsFactory;
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }
}
