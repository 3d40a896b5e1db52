// Stand-in for ML Kit's FaceDetector (no trained model can be had here): each touching region of
// skin-coloured pixels at least minFaceSize of the upright width wide is one face.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
  private final float minFaceSize;

  FaceDetector(float minFaceSize) {
    this.minFaceSize = minFaceSize;
  }

  public Task<List<Face>> process(InputImage image) {
    int w = image.uprightWidth();
    int h = image.uprightHeight();
    boolean[] seen = new boolean[w * h];
    int[] stack = new int[w * h];
    List<Face> faces = new ArrayList<>();
    for (int start = 0; start < w * h; start++) {
      if (seen[start] || !image.isSkin(start % w, start / w)) {
        continue;
      }
      seen[start] = true;
      stack[0] = start;
      int top = 1;
      Rect box = new Rect(start % w, start / w, start % w + 1, start / w + 1);
      while (top > 0) {
        int p = stack[--top];
        int x = p % w;
        int y = p / w;
        box.union(x, y, x + 1, y + 1);
        int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1,
            y < h - 1 ? p + w : -1};
        for (int q : next) {
          if (q >= 0 && !seen[q] && image.isSkin(q % w, q / w)) {
            seen[q] = true;
            stack[top++] = q;
          }
        }
      }
      if (box.width() >= minFaceSize * w) {
        faces.add(new Face(box));
      }
    }
    // The task is returned already complete, whereas ML Kit's task completes later, off the
    // calling thread.
    return Tasks.forResult(faces);
  }

  /**
   * Empty here; ML Kit's close frees the detector's resources.
   */
  public void close() {}
}
