/*
 * Checks SoloShotFaceDetector's face tracking and person masks. The skin-colour detector and
 * segmenter in the stubs make each skin oval drawn by Pictures count as one face. Time runs on two
 * clocks. later() moves Robolectric's SystemClock, which the detector reads for its 100 ms submit
 * interval, its hold and its prediction. Real sleeps give the detector's worker thread time to
 * finish. detect() notices that a detection has finished when the person mask object changes.
 */
package com.valsaza.webrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;

import com.valsaza.webrtc.video.host.CameraHost;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

@RunWith(RobolectricTestRunner.class)
public class SoloShotFaceDetectorTest {
  private static final int W = 640;
  private static final int H = 480;
  private static final int[] BLANK = Pictures.draw(W, H, 20);

  private final SoloShotFaceDetector detector = new SoloShotFaceDetector();
  private final YuvConverter converter = new YuvConverter();

  private static VideoFrame.TextureBuffer camera(int[] picture, int width, int height) {
    CameraHost.makeCurrent();
    return (VideoFrame.TextureBuffer) CameraHost.frame(picture, width, height, 0, 0).getBuffer();
  }

  /** Submits the picture, waits for its detection and returns the faces predicted for now. */
  private List<SoloShotFaceDetector.DetectedFace> detect(
      int[] picture, int width, int height, int rotation) throws InterruptedException {
    VideoFrame.TextureBuffer buffer = camera(picture, width, height);
    SoloShotFaceDetector.PersonMask before = detector.currentPersonMask();
    // While the previous detection is still finishing, or within the interval, submitting does nothing.
    for (int i = 0; i < 500 && detector.currentPersonMask() == before; i++) {
      detector.submitFrame(buffer, rotation, converter);
      Thread.sleep(10);
    }
    return detector.predict(SystemClock.elapsedRealtime()).faces;
  }

  private static void later(int ms) {
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
  }

  private static void assertRect(RectF expected, RectF actual) {
    String message = expected + " != " + actual;
    // The tolerance is 0.02 of the frame, about 13 pixels across 640.
    assertEquals(message, expected.left, actual.left, 0.02f);
    assertEquals(message, expected.top, actual.top, 0.02f);
    assertEquals(message, expected.right, actual.right, 0.02f);
    assertEquals(message, expected.bottom, actual.bottom, 0.02f);
  }

  @Test
  public void tracksFacesInBufferCoordinatesAtEveryRotation() throws Exception {
    for (int rotation : new int[] {0, 90, 180, 270}) {
      // A sideways camera stores the picture turned: its buffer is portrait.
      int w = rotation % 180 == 0 ? W : H;
      int h = rotation % 180 == 0 ? H : W;
      // The oval spans w/8..3w/8 across and h/5..3h/5 down. That gives the expected rect 0.125,
      // 0.2, 0.375, 0.6 in the buffer's own normalised coordinates at every rotation.
      int[] picture = Pictures.draw(w, h, 20, w / 4, h * 2 / 5, w / 8, h / 5);
      List<SoloShotFaceDetector.DetectedFace> faces = detect(picture, w, h, rotation);
      assertEquals(1, faces.size());
      assertRect(new RectF(0.125f, 0.2f, 0.375f, 0.6f), faces.get(0).rect);
      // Moves past the 100 ms submit interval before the next rotation.
      later(100);
    }
  }

  @Test
  public void keepsTheLatestPersonMaskTurnedAsTheFrameIs() throws Exception {
    int[] picture = Pictures.draw(W, H, 20, 320, 240, 100, 120);
    detect(picture, W, H, 0);
    SoloShotFaceDetector.PersonMask upright = detector.currentPersonMask();
    assertNotNull(upright);
    assertEquals(W, upright.width);
    assertEquals(H, upright.height);
    assertEquals(0, upright.rotation);
    // The centre pixel lies inside the oval and (10,10) lies on the grey ground, so the mask reads
    // 255 and 0 there.
    assertEquals(255, upright.data.get(240 * W + 320) & 0xFF);
    assertEquals(0, upright.data.get(10 * W + 10) & 0xFF);

    later(100);
    detect(picture, W, H, 90);
    SoloShotFaceDetector.PersonMask turned = detector.currentPersonMask();
    // Segmentation sees the upright picture, so the mask is portrait and turned against the buffer.
    assertEquals(H, turned.width);
    assertEquals(W, turned.height);
    assertEquals(90, turned.rotation);
    assertTrue(turned.version > upright.version);
  }

  @Test
  public void keepsAtMostFourFacesLargestFirst() throws Exception {
    int[] picture = Pictures.draw(W, H, 20, 90, 110, 60, 80, 250, 110, 50, 70, 400, 110, 40, 60,
        530, 110, 30, 50, 320, 360, 70, 90);
    List<SoloShotFaceDetector.DetectedFace> faces = detect(picture, W, H, 0);
    assertEquals(SoloShotFaceDetector.MAX_FACES, faces.size());
    // The largest oval, centred (320,360) with radii 70×90, covers x 250..390 and y 270..450. The
    // box's right and bottom edges are exclusive, which gives 391 and 451.
    assertRect(new RectF(250 / 640f, 270 / 480f, 391 / 640f, 451 / 480f), faces.get(0).rect);
    for (int i = 1; i < faces.size(); i++) {
      RectF larger = faces.get(i - 1).rect;
      RectF smaller = faces.get(i).rect;
      assertTrue(larger.width() * larger.height() > smaller.width() * smaller.height());
    }
    // The smallest, 530,110, is the one left out.
    assertTrue(faces.get(3).rect.centerX() < 0.75f);
  }

  @Test
  public void holdsFacesForHalfASecondAfterTheyVanish() throws Exception {
    int[] picture = Pictures.draw(W, H, 20, 320, 240, 100, 120);
    List<SoloShotFaceDetector.DetectedFace> seen = detect(picture, W, H, 0);
    later(100);
    // 100 ms after the face was last seen, a blank frame still yields the held rect. At 500 ms one
    // face remains, and at 600 ms there is none.
    assertEquals(seen.get(0).rect, detect(BLANK, W, H, 0).get(0).rect);
    later(400);
    assertEquals(1, detect(BLANK, W, H, 0).size());
    later(100);
    assertTrue(detect(BLANK, W, H, 0).isEmpty());
  }

  @Test
  public void predictsMotionFromTheTrackedSpeedAndResetsOnAJump() throws Exception {
    RectF first = detect(Pictures.draw(W, H, 20, 200, 240, 80, 100), W, H, 0).get(0).rect;
    later(100);
    RectF second = detect(Pictures.draw(W, H, 20, 216, 240, 80, 100), W, H, 0).get(0).rect;
    long now = SystemClock.elapsedRealtime();
    // Half the speed measured over 100 ms, carried 100 ms ahead; never further than 400 ms.
    float expected = 0.5f * (second.centerX() - first.centerX());
    assertEquals(expected, detector.predict(now + 100).faces.get(0).rect.centerX() - second.centerX(), 1e-4f);
    assertEquals(second.centerY(), detector.predict(now + 100).faces.get(0).rect.centerY(), 1e-4f);
    assertEquals(4 * expected, detector.predict(now + 1000).faces.get(0).rect.centerX() - second.centerX(), 1e-4f);

    later(100);
    // A move of 284 pixels in 100 ms must count as a jump, so the prediction is the measured rect
    // with no motion added.
    RectF jumped = detect(Pictures.draw(W, H, 20, 500, 240, 80, 100), W, H, 0).get(0).rect;
    now = SystemClock.elapsedRealtime();
    assertEquals(jumped, detector.predict(now + 100).faces.get(0).rect);
  }

  @Test
  public void submitsAtMostOneFrameEvery100Ms() throws Exception {
    detect(BLANK, W, H, 0);
    SoloShotFaceDetector.PersonMask first = detector.currentPersonMask();
    later(99);
    // This frame is submitted only 99 ms after the last accepted one, so it is ignored and the
    // mask is still unchanged 300 real ms later.
    detector.submitFrame(camera(BLANK, W, H), 0, converter);
    Thread.sleep(300);
    assertSame(first, detector.currentPersonMask());
    // At exactly 100 ms a submission is accepted again.
    later(1);
    detect(BLANK, W, H, 0);
    assertTrue(detector.currentPersonMask().version > first.version);
  }
}
