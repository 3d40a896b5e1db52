// Stand-in for ML Kit's selfie Segmenter (no trained model can be had here): the mask, of the
// upright image's size, is 1.0 on skin-coloured pixels and 0.0 elsewhere.
package com.google.mlkit.vision.segmentation;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Segmenter {
  Segmenter() {}

  public Task<SegmentationMask> process(InputImage image) {
    int w = image.uprightWidth();
    int h = image.uprightHeight();
    ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        buffer.putFloat(image.isSkin(x, y) ? 1f : 0f);
      }
    }
    buffer.rewind();
    // Already complete when returned; ML Kit's task completes later.
    return Tasks.forResult(new SegmentationMask(buffer, w, h));
  }

  public void close() {}
}
