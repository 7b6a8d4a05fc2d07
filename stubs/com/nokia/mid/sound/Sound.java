package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API's Sound, which no registry serves. The phone's speaker is a
 * device, so this keeps its tune and whether it is playing, and makes no audio.
 */
public class Sound {
    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
