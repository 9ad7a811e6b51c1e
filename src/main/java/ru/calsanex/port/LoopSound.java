package ru.calsanex.port;

import android.media.MediaDataSource;

/** SKELETON: to be written (issue 5). */
class LoopSound {
    LoopSound(MediaDataSource src, float level, String file) { }
    void hold(boolean on) { }
    void setVolume(float v) { }
    void release() { }
}
