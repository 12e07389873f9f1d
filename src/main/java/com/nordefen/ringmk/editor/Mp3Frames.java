package com.nordefen.ringmk.editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The MPEG audio frames of an MP3 file: where each frame starts, its size in bytes and its start
 * time. A leading ID3v2 tag and a leading Xing or Info frame are skipped; reading stops at the first
 * bytes that are not a frame.
 */
public class Mp3Frames {
  private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
  private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
  private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

  private final byte[] mData;
  private final ArrayList<int[]> mFrames = new ArrayList<int[]>();
  private final ArrayList<Double> mTimes = new ArrayList<Double>();
  private double mLength;

  private Mp3Frames(byte[] data) {
    mData = data;
  }

  /** The frames of the file, or null when it holds no MPEG audio layer III frame. */
  public static Mp3Frames read(File file) throws IOException {
    byte[] data = new byte[(int) file.length()];
    FileInputStream in = new FileInputStream(file);
    try {
      int off = 0;
      for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0;)
        off += n;
    } finally {
      in.close();
    }
    Mp3Frames frames = new Mp3Frames(data);
    frames.walk();
    return frames.mFrames.isEmpty() ? null : frames;
  }

  private void walk() {
    int pos = 0;
    if (mData.length >= 10 && mData[0] == 'I' && mData[1] == 'D' && mData[2] == '3') {
      int size = ((mData[6] & 0x7f) << 21) | ((mData[7] & 0x7f) << 14) | ((mData[8] & 0x7f) << 7) | (mData[9] & 0x7f);
      pos = 10 + size + ((mData[5] & 0x10) != 0 ? 10 : 0);
    }
    while (pos + 4 <= mData.length) {
      int b1 = mData[pos + 1] & 0xff;
      int b2 = mData[pos + 2] & 0xff;
      if ((mData[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0)
        break;
      int version = (b1 >> 3) & 3; // 3 MPEG 1, 2 MPEG 2, 0 MPEG 2.5
      int layer = (b1 >> 1) & 3; // 1 layer III
      int bitrateIndex = b2 >> 4;
      int rateIndex = (b2 >> 2) & 3;
      if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
        break;
      int sampleRate = SAMPLE_RATES_V1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
      int samples = version == 3 ? 1152 : 576;
      int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
      int size = samples / 8 * bitrate / sampleRate + ((b2 >> 1) & 1);
      if (pos + size > mData.length)
        break;
      if (mFrames.isEmpty() && isInfoFrame(pos, version, (mData[pos + 3] & 0xc0) == 0xc0)) {
        pos += size;
        continue;
      }
      mFrames.add(new int[] {pos, size});
      mTimes.add(mLength);
      mLength += (double) samples / sampleRate;
      pos += size;
    }
  }

  /**
   * Whether the frame at pos is a Xing or Info header frame, which holds the file's frame count
   * and no audio. Its marker follows the header and the side information.
   */
  private boolean isInfoFrame(int pos, int version, boolean mono) {
    int at = pos + 4 + (version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
    if (at + 4 > mData.length)
      return false;
    String marker = new String(mData, at, 4, StandardCharsets.ISO_8859_1);
    return marker.equals("Xing") || marker.equals("Info");
  }

  /** Length in seconds. */
  public double getLength() {
    return mLength;
  }

  /**
   * Writes the frames that start at or after start and before end (seconds); returns their length
   * in seconds.
   */
  public double write(File file, double start, double end) throws IOException {
    double length = 0;
    OutputStream out = new FileOutputStream(file);
    try {
      for (int i = 0; i < mFrames.size(); i++) {
        double t = mTimes.get(i);
        if (t >= start && t < end) {
          out.write(mData, mFrames.get(i)[0], mFrames.get(i)[1]);
          length += (i + 1 < mTimes.size() ? mTimes.get(i + 1) : mLength) - t;
        }
      }
    } finally {
      out.close();
    }
    return length;
  }
}
