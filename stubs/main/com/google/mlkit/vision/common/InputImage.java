// Stand-in for ML Kit's InputImage (no registry here serves ML Kit): an NV21 picture and the
// clockwise rotation that makes it upright. Skin is told by one fixed YCbCr chroma rule.
package com.google.mlkit.vision.common;

public class InputImage {
  public static final int IMAGE_FORMAT_NV21 = 17;

  private final byte[] nv21;
  private final int width;
  private final int height;
  private final int rotationDegrees;

  private InputImage(byte[] nv21, int width, int height, int rotationDegrees) {
    this.nv21 = nv21;
    this.width = width;
    this.height = height;
    this.rotationDegrees = rotationDegrees;
  }

  public static InputImage fromByteArray(
      byte[] data, int width, int height, int rotationDegrees, int format) {
    // Only NV21 is accepted in this stub; ML Kit's fromByteArray takes YV12 as well.
    if (format != IMAGE_FORMAT_NV21) {
      throw new IllegalArgumentException("Only NV21 is supported: " + format);
    }
    return new InputImage(data, width, height, rotationDegrees);
  }

  /** Width of the upright image. */
  public int uprightWidth() {
    return rotationDegrees % 180 == 0 ? width : height;
  }

  /** Height of the upright image. */
  public int uprightHeight() {
    return rotationDegrees % 180 == 0 ? height : width;
  }

  /** Whether the upright image's pixel (ux, uy) has skin-coloured chroma. */
  public boolean isSkin(int ux, int uy) {
    int x = ux;
    int y = uy;
    if (rotationDegrees == 90) {
      x = uy;
      y = height - 1 - ux;
    } else if (rotationDegrees == 180) {
      x = width - 1 - ux;
      y = height - 1 - uy;
    } else if (rotationDegrees == 270) {
      x = width - 1 - uy;
      y = ux;
    }
    int vu = width * height + (y / 2) * ((width + 1) / 2) * 2 + (x / 2) * 2;
    int cr = nv21[vu] & 0xFF;
    int cb = nv21[vu + 1] & 0xFF;
    return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
  }
}
