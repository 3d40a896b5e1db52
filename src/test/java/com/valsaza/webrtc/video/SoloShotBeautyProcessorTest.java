/*
 * Drives SoloShotBeautyProcessor with OES camera frames rendered through Mesa and judges the
 * output by luminance. Noise in a 60×60 patch inside the face oval must fall, and patches outside
 * it must stay within 2 levels of the input. Each test gets a fresh processor and face frame from
 * field initialisers, which make the GL context current first. CameraHost.deliver allows time for
 * a face to be found, while a direct onFrame call checks what comes back at once.
 */
package com.valsaza.webrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.valsaza.webrtc.video.host.CameraHost;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.opengles.GLES20;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.webrtc.JavaI420Buffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class SoloShotBeautyProcessorTest {
  private static final int W = 640;
  private static final int H = 480;
  // Off centre, so that a mask turned the wrong way misses it.
  private static final int[] FACE = Pictures.draw(W, H, 20, 200, 180, 110, 140);

  private final SoloShotBeautyProcessor processor = new SoloShotBeautyProcessor();
  private final VideoFrame face = frame(FACE);

  /** A camera frame of the picture, with the GL thread's context made current first. */
  private static VideoFrame frame(int[] picture) {
    CameraHost.makeCurrent();
    return CameraHost.frame(picture, W, H, 0, 0);
  }

  @Test
  public void beautifiesTheFaceAndLeavesTheRest() throws Exception {
    processor.setLevel(3);
    VideoFrame in = CameraHost.frame(FACE, W, H, 90, 123456789L);
    VideoFrame out = CameraHost.deliver(processor, in, 50);

    assertNotSame(in, out);
    assertTrue(out.getBuffer() instanceof VideoFrame.I420Buffer);
    assertEquals(W, out.getBuffer().getWidth());
    assertEquals(H, out.getBuffer().getHeight());
    assertEquals(90, out.getRotation());
    assertEquals(123456789L, out.getTimestampNs());
    double[] before = luma(FACE);
    double[] after = luma(out);
    // Equal offsets on R, G and B move luma by the same amount, so the ±20 noise has a standard
    // deviation of about √140 ≈ 11.8. The output must fall below a third of that, about 3.9.
    assertTrue(noise(after, 170, 150) < noise(before, 170, 150) / 3);
    assertTrue(difference(after, before, 20, 20) < 2);
    assertTrue(difference(after, before, 560, 400) < 2);
  }

  @Test
  public void levelIsClampedToZeroToThree() throws Exception {
    processor.setLevel(0);
    // Level 0 must hand back the input object itself on the first call.
    assertSame(face, processor.onFrame(face));
    processor.setLevel(1);
    double level1 = noise(luma(CameraHost.deliver(processor, face, 50)), 170, 150);
    // 9 must act as 3 and smooth more than level 1, and −2 must act as 0.
    processor.setLevel(9);
    double level3 = noise(luma(CameraHost.deliver(processor, face, 50)), 170, 150);
    assertTrue(level3 < level1);
    processor.setLevel(-2);
    assertSame(face, processor.onFrame(face));
    processor.setLevel(3);
    // After the earlier deliveries, a single direct call is expected to return a new frame.
    assertNotSame(face, processor.onFrame(face));
  }

  @Test
  public void passesThroughFramesItCannotProcess() throws Exception {
    processor.setLevel(3);
    // A picture with no oval has no skin-coloured chroma, so no face is found and all ten offers
    // come back unchanged.
    VideoFrame noFace = frame(Pictures.draw(W, H, 20));
    assertSame(noFace, CameraHost.deliver(processor, noFace, 10));
    assertNotSame(face, CameraHost.deliver(processor, face, 50));

    VideoFrame i420 = new VideoFrame(JavaI420Buffer.allocate(W, H), 0, 0);
    // A CPU I420 frame and an RGB texture frame are both expected back as they are.
    assertSame(i420, processor.onFrame(i420));
    TextureBufferImpl oes = (TextureBufferImpl) face.getBuffer();
    VideoFrame rgb = new VideoFrame(new TextureBufferImpl(W, H, VideoFrame.TextureBuffer.Type.RGB,
        oes.getTextureId(), oes.getTransformMatrix(), null, null, (Runnable) null), 0, 0);
    assertSame(rgb, processor.onFrame(rgb));
    // Neither switched the filter off.
    assertNotSame(face, processor.onFrame(face));
  }

  @Test
  public void switchesItselfOffForGoodAfterAGlFailure() throws Exception {
    processor.setLevel(3);
    assertNotSame(face, CameraHost.deliver(processor, face, 50));
    // A 2D texture handed over as an OES one: binding it to GL_TEXTURE_EXTERNAL_OES fails.
    int texture2d = GLES20.glGenTextures();
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2d);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    TextureBufferImpl oes = (TextureBufferImpl) face.getBuffer();
    VideoFrame broken = new VideoFrame(new TextureBufferImpl(W, H, VideoFrame.TextureBuffer.Type.OES,
        texture2d, oes.getTransformMatrix(), null, null, (Runnable) null), 0, 0);

    // The failure must show as this frame being passed through. From then on, even the good face
    // frame comes back unchanged across ten offers.
    assertSame(broken, processor.onFrame(broken));
    assertSame(face, CameraHost.deliver(processor, face, 10));
  }

  @Test
  public void releaseClosesTheDetectorAndDeletesGlObjectsOnTheGlThread() throws Exception {
    processor.setLevel(3);
    assertNotSame(face, CameraHost.deliver(processor, face, 50));
    int programs = count(GLES20::glIsProgram);
    int textures = count(GLES20::glIsTexture);

    processor.release();
    // The GL objects are still live right after release and go only once the main looper is idled,
    // so their deletion runs as looper work.
    assertEquals(programs, count(GLES20::glIsProgram));
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertTrue(count(GLES20::glIsProgram) < programs);
    // The frame buffer's, the converter's and the mask's textures.
    assertTrue(count(GLES20::glIsTexture) <= textures - 3);

    // Reads private fields by name through reflection, so renaming faceDetector, executor,
    // detector or segmenter breaks this test.
    SoloShotFaceDetector detector = field(processor, "faceDetector");
    assertTrue(this.<ExecutorService>field(detector, "executor").awaitTermination(5, TimeUnit.SECONDS));
    assertNull(field(detector, "detector"));
    assertNull(field(detector, "segmenter"));
  }

  /** Luminance, 0..255, of an I420 frame (undoing the converter's video range). */
  private static double[] luma(VideoFrame frame) {
    VideoFrame.I420Buffer i420 = (VideoFrame.I420Buffer) frame.getBuffer();
    ByteBuffer y = i420.getDataY();
    double[] out = new double[W * H];
    for (int i = 0; i < out.length; i++) {
      // Undoes video range, so Y 16 gives 0 and Y 235 gives 255. i / W is the row and i % W is the
      // column, both read through the plane's stride.
      out[i] = ((y.get(i / W * i420.getStrideY() + i % W) & 0xFF) - 16) * 255.0 / 219.0;
    }
    return out;
  }

  private static double[] luma(int[] argb) {
    double[] out = new double[argb.length];
    for (int i = 0; i < out.length; i++) {
      out[i] = 0.299 * (argb[i] >> 16 & 0xFF) + 0.587 * (argb[i] >> 8 & 0xFF)
          + 0.114 * (argb[i] & 0xFF);
    }
    return out;
  }

  /** Standard deviation over the 60×60 patch at (x0, y0). */
  private static double noise(double[] luma, int x0, int y0) {
    double sum = 0;
    double sum2 = 0;
    for (int y = y0; y < y0 + 60; y++) {
      for (int x = x0; x < x0 + 60; x++) {
        sum += luma[y * W + x];
        sum2 += luma[y * W + x] * luma[y * W + x];
      }
    }
    // Variance is the mean of the squares minus the squared mean, taken over the 3,600 samples.
    return Math.sqrt(sum2 / 3600 - (sum / 3600) * (sum / 3600));
  }

  /** Mean absolute difference over the 60×60 patch at (x0, y0). */
  private static double difference(double[] a, double[] b, int x0, int y0) {
    double sum = 0;
    for (int y = y0; y < y0 + 60; y++) {
      for (int x = x0; x < x0 + 60; x++) {
        sum += Math.abs(a[y * W + x] - b[y * W + x]);
      }
    }
    return sum / 3600;
  }

  /** How many of the first GL names are live objects of one kind. */
  private static int count(IntPredicate isObject) {
    int n = 0;
    // Only names 1 to 499 are probed, so objects with higher names are not counted.
    for (int name = 1; name < 500; name++) {
      n += isObject.test(name) ? 1 : 0;
    }
    return n;
  }

  @SuppressWarnings("unchecked")
  private <T> T field(Object owner, String name) throws ReflectiveOperationException {
    // getDeclaredField sees only the fields of the owner's exact class, not inherited ones.
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(owner);
  }
}
