// Stand-in for ML Kit's FaceDetectorOptions: only the minimum face size changes what is found.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
  public static final int PERFORMANCE_MODE_FAST = 1;

  final float minFaceSize;

  private FaceDetectorOptions(float minFaceSize) {
    this.minFaceSize = minFaceSize;
  }

  public static class Builder {
    private float minFaceSize = 0.1f;

    /** The stand-in has a single speed; the mode is accepted and has no effect. */
    public Builder setPerformanceMode(int performanceMode) {
      return this;
    }

    public Builder setMinFaceSize(float minFaceSize) {
      this.minFaceSize = minFaceSize;
      return this;
    }

    public FaceDetectorOptions build() {
      return new FaceDetectorOptions(minFaceSize);
    }
  }
}
