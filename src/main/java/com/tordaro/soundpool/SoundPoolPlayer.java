/*
 * Implements SoundPlayer by passing each call straight to one android.media.SoundPool, built in
 * the constructor from the stream count, stream type and quality. Sound ids returned by load or
 * loadFile go to play and unload. The stream id that play returns goes to stop and setVolume.
 */
package com.tordaro.soundpool;

import android.content.Context;
import android.media.SoundPool;

public class SoundPoolPlayer implements SoundPlayer {
    SoundPool soundPool;

    public SoundPoolPlayer(int maxStreams, int streamType, int srcQuality) {
        this.soundPool = new SoundPool(maxStreams, streamType, srcQuality);
    }

    @Override
    public int play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        return this.soundPool.play(soundID, leftVolume, rightVolume, priority, loop, rate);
    }

    @Override
    public int load(Context context, int resId, int priority) {
        return this.soundPool.load(context, resId, priority);
    }

    @Override
    public int loadFile(String path, int priority) {
        return this.soundPool.load(path, priority);
    }

    /**
     * Frees the pool and drops the reference, so any later call on this player throws a
     * NullPointerException.
     */
    @Override
    public void release() {
        this.soundPool.release();
        this.soundPool = null;
    }

    @Override
    public void stop(int streamID) {
        this.soundPool.stop(streamID);
    }

    @Override
    public void setVolume(int streamID, float leftVolume, float rightVolume) {
        this.soundPool.setVolume(streamID, leftVolume, rightVolume);
    }

    @Override
    public boolean unload(int soundID) {
        return this.soundPool.unload(soundID);
    }
}
