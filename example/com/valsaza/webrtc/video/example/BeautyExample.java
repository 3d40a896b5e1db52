/*
 * Beautifies one picture end to end on a headless GL context. It loads the PNG named by -Dinput,
 * or draws a noisy two-oval picture, and wraps it as an OES camera frame through CameraHost. It
 * then offers that frame to a SoloShotBeautyProcessor up to 50 times. If a different frame comes
 * back, it turns that frame's I420 planes into RGB and writes a PNG. The GL context must be
 * current before the frame's textures are made, and after release the main looper is idled so the
 * processor's GL cleanup runs.
 */
package com.valsaza.webrtc.video.example;

import android.os.Looper;

import com.valsaza.webrtc.video.Pictures;
import com.valsaza.webrtc.video.SoloShotBeautyProcessor;
import com.valsaza.webrtc.video.host.CameraHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.webrtc.VideoFrame;

/**
 * The app's part: beautifies one picture as camera frames and writes the frame that comes back.
 * mvn -B -q test -Dtest=BeautyExample -Dinput=in.png -Doutput=out.png -Dlevel=3 -Drotation=0
 * Without -Dinput it draws two skin-toned ovals with noise on a grey ground.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyExample {
  @Test
  public void run() throws Exception {
    String input = System.getProperty("input");
    BufferedImage picture = input != null ? ImageIO.read(new File(input)) : null;
    int w = picture != null ? picture.getWidth() : 640;
    int h = picture != null ? picture.getHeight() : 480;
    // The default picture is 640×480 with noise ±20, and has ovals centred at (200,220) with radii
    // 90×120 and at (470,250) with radii 70×95.
    int[] argb = picture != null ? picture.getRGB(0, 0, w, h, null, 0, w)
        : Pictures.draw(w, h, 20, 200, 220, 90, 120, 470, 250, 70, 95);

    CameraHost.makeCurrent();
    SoloShotBeautyProcessor processor = new SoloShotBeautyProcessor();
    processor.setLevel(Integer.parseInt(System.getProperty("level", "3")));
    VideoFrame frame = CameraHost.frame(
        argb, w, h, Integer.parseInt(System.getProperty("rotation", "0")), System.nanoTime());
    VideoFrame out = CameraHost.deliver(processor, frame, 50);

    File output = new File(System.getProperty("output", "out.png"));
    // Getting back the very frame that was offered means every offer was passed through unchanged.
    if (out != frame) {
      ImageIO.write(toImage(out.getBuffer().toI420()), "png", output);
    }
    System.out.println(out != frame
        ? "processed: wrote " + output.getAbsolutePath() : "not processed: no face was found");
    processor.release();
    Shadows.shadowOf(Looper.getMainLooper()).idle();
  }

  private static BufferedImage toImage(VideoFrame.I420Buffer i420) {
    int w = i420.getWidth();
    int h = i420.getHeight();
    ByteBuffer y = i420.getDataY();
    ByteBuffer u = i420.getDataU();
    ByteBuffer v = i420.getDataV();
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        // org.webrtc's YuvConverter writes BT.601 video range.
        float luma = 1.164f * ((y.get(row * i420.getStrideY() + col) & 0xFF) - 16f);
        // Chroma is sampled at half resolution both ways, so pixel row 5, column 7 reads the
        // chroma sample at row 2, column 3.
        int c = (row / 2) * i420.getStrideU() + col / 2;
        float cb = (u.get(c) & 0xFF) - 128f;
        float cr = (v.get((row / 2) * i420.getStrideV() + col / 2) & 0xFF) - 128f;
        image.setRGB(col, row, rgb(luma + 1.596f * cr) << 16
            | rgb(luma - 0.392f * cb - 0.813f * cr) << 8 | rgb(luma + 2.017f * cb));
      }
    }
    i420.release();
    return image;
  }

  private static int rgb(float c) {
    // Rounds, then clamps to 0..255, so −3.2 gives 0 and 260.4 gives 255.
    return Math.max(0, Math.min(255, Math.round(c)));
  }
}
