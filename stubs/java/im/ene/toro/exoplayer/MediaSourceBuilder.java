// Stand-in for toro: builds the ExoPlayer media source for a uri (progressive media; LOOPING repeats it).
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSourceBuilder {
    /**
     * Ignores fileExt; toro's DEFAULT uses it to choose DASH, HLS or SmoothStreaming sources.
     */
    MediaSourceBuilder DEFAULT = (uri, fileExt, dataSourceFactory) ->
            new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    MediaSourceBuilder LOOPING = (uri, fileExt, dataSourceFactory) ->
            new LoopingMediaSource(DEFAULT.buildMediaSource(uri, fileExt, dataSourceFactory));

    MediaSource buildMediaSource(Uri uri, String fileExt, DataSource.Factory dataSourceFactory);
}
