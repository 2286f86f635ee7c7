/*
 * Defines a sound pool abstraction: loading a sound gives a sound id, playing it gives a stream
 * id, and those ids drive stop, volume changes, unload and release.
 */
package com.tordaro.soundpool;

import android.content.Context;

public interface SoundPlayer {

    int play (int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate);
    int load (Context context, int resId, int priority);
    int loadFile(String path, int priority);
    void release();
    void stop(int streamID);
    void setVolume(int streamID, float leftVolume, float rightVolume);
    boolean unload(int soundID);
    
}
