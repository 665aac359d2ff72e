/*
 * Builds Toro ExoPlayer view helpers that play their media in an endless loop through a disk
 * cache. Callers get the shared cache from getCache and pass it to a constructor, which wraps it
 * in a looping Config. The ExoPlayable constructor uses that playable's own setup instead.
 */
package com.welledor.ig.helpers;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import im.ene.toro.ToroPlayer;
import im.ene.toro.exoplayer.Config;
import im.ene.toro.exoplayer.ExoPlayable;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.exoplayer.MediaSourceBuilder;

import java.io.File;

public class LoopingPlayerHelper extends ExoPlayerViewHelper {

    /**
     * One SimpleCache for the whole process, created on the first getCache call and returned on
     * every later one, so its folder is never opened by a second instance.
     */
    private static SimpleCache cache;

    public LoopingPlayerHelper(@NonNull ToroPlayer player, @NonNull Uri mediaUri,SimpleCache cache) {
        this(player, mediaUri, null,cache);
    }
    public LoopingPlayerHelper(@NonNull ToroPlayer player, @NonNull Uri mediaUri, String fileExt,SimpleCache cache) {
        super(player,mediaUri,fileExt, getConfig(cache));
    }
    public LoopingPlayerHelper(@NonNull ToroPlayer player, @NonNull ExoPlayable media) {
        super(player, media);
    }



    public static SimpleCache getCache(Context context){
        if(cache!=null)
            return cache;
        File cacheDir=new File(context.getFilesDir()+File.separator+"toro_cache"+File.separator+"media_cache");
        // The evictor caps the cache at 100*1024*1024 = 104,857,600 bytes and drops the least
        // recently used entries beyond that.
        return cache=new SimpleCache(cacheDir,new LeastRecentlyUsedCacheEvictor(100*1024*1024));
    }

    public static Config getConfig(SimpleCache cache){
        return new Config.Builder()
                .setMediaSourceBuilder(MediaSourceBuilder.LOOPING)
                .setCache(cache)
                .build();
    }
}
