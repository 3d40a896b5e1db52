/*
 * Builds ARGB test pictures that come out the same on every run. The noise comes from a Random
 * seeded with 1 and drawn once per pixel, in row order.
 */
package com.valsaza.webrtc.video;

import java.util.Random;

/** Test pictures: skin-toned ovals on a grey ground with luminance noise, ARGB, row 0 on top. */
public final class Pictures {
  private static final int SKIN = 0xE0AC8A;
  private static final int GREY = 0x808080;

  private Pictures() {}

  /** Draws the ovals, given as cx, cy, rx, ry in pixels, four numbers each. */
  public static int[] draw(int width, int height, int noise, int... ovals) {
    Random random = new Random(1);
    int[] argb = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int c = GREY;
        for (int i = 0; i < ovals.length; i += 4) {
          float dx = (x - ovals[i]) / (float) ovals[i + 2];
          float dy = (y - ovals[i + 1]) / (float) ovals[i + 3];
          // A pixel is inside when ((x−cx)/rx)² + ((y−cy)/ry)² ≤ 1. With centre (200,180) and
          // radii 110×140, pixel (310,180) gives exactly 1 and is drawn as skin.
          if (dx * dx + dy * dy <= 1f) {
            c = SKIN;
          }
        }
        // The same offset on R, G and B changes luminance and leaves chroma as it is.
        int d = random.nextInt(2 * noise + 1) - noise;
        argb[y * width + x] = 0xFF000000 | channel(c >> 16, d) << 16 | channel(c >> 8, d) << 8
            | channel(c, d);
      }
    }
    return argb;
  }

  private static int channel(int c, int d) {
    return Math.max(0, Math.min(255, (c & 0xFF) + d));
  }
}
