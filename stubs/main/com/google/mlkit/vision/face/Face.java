// Stand-in for ML Kit's Face: a bounding box in the upright image's pixels; no pose is estimated.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
  private final Rect boundingBox;

  Face(Rect boundingBox) {
    this.boundingBox = boundingBox;
  }

  public Rect getBoundingBox() {
    return boundingBox;
  }

  /**
   * Fixed at 0 here; ML Kit returns the head's yaw in degrees.
   */
  public float getHeadEulerAngleY() {
    return 0f;
  }
}
