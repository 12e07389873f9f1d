package stubs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in audio: a valid MP3 of silence, made of MPEG-1 layer III frames (128 kbit/s, 44.1 kHz)
 * whose audio data is empty.
 */
public class SilentMp3 {
  public static final int FRAME_BYTES = 417;
  public static final double FRAME_SECONDS = 1152.0 / 44100;

  /** Writes enough frames for the given length in seconds; returns how many. */
  public static int write(OutputStream out, double seconds) throws IOException {
    int frames = (int) Math.ceil(seconds / FRAME_SECONDS);
    byte[] frame = new byte[FRAME_BYTES];
    frame[0] = (byte) 0xFF;
    frame[1] = (byte) 0xFB;
    frame[2] = (byte) 0x90;
    frame[3] = (byte) 0x44;
    for (int i = 0; i < frames; i++)
      out.write(frame);
    return frames;
  }
}
