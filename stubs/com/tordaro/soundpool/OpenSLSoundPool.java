// Stand-in for the native OpenSL ES sound pool, a JNI binding that can't be had here.
// PianoSampler only creates it when isOpenSLSupported() says so, which it never does; if it were
// created, it would play through the platform SoundPool like SoundPoolPlayer.
package com.tordaro.soundpool;

import android.media.AudioManager;

public class OpenSLSoundPool extends SoundPoolPlayer {

    public OpenSLSoundPool(int maxStreams, int sampleRate) {
        super(maxStreams, AudioManager.STREAM_MUSIC, 0);
    }
}
