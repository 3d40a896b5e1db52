// Stand-in for ML Kit's SelfieSegmenterOptions: the stand-in segmenter has one mode and always
// gives a mask of the upright image's size, so the options are accepted and change nothing.
package com.google.mlkit.vision.segmentation.selfie;

public class SelfieSegmenterOptions {
  public static final int STREAM_MODE = 1;

  private SelfieSegmenterOptions() {}

  public static class Builder {
    public Builder setDetectorMode(int detectorMode) {
      return this;
    }

    public Builder enableRawSizeMask() {
      return this;
    }

    public SelfieSegmenterOptions build() {
      return new SelfieSegmenterOptions();
    }
  }
}
