// Stand-in for the app's camera and GL thread (what WebRTC's EglBase and SurfaceTextureHelper give
// an app): a headless EGL ES 2.0 context on Mesa's surfaceless platform, made current on the
// calling thread, and camera frames made from RGBA pictures as OES textures through an EGLImage.
package com.valsaza.webrtc.video.host;

import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.time.Duration;

import com.valsaza.webrtc.video.LocalVideoTrack;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.lwjgl.egl.EGL13;
import org.lwjgl.egl.KHRImageBase;
import org.lwjgl.opengles.GLES;
import org.lwjgl.opengles.GLES20;
import org.lwjgl.opengles.OESEGLImage;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryUtil;
import org.robolectric.shadows.ShadowSystemClock;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;

public final class CameraHost {
  private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;
  private static final int EGL_GL_TEXTURE_2D_KHR = 0x30B1;
  private static final int EGL_GL_TEXTURE_LEVEL_KHR = 0x30BC;
  private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

  private static long display;
  private static long context;

  private CameraHost() {}

  /** Makes the GL thread's context current on the calling thread, creating it the first time. */
  public static void makeCurrent() {
    if (display == 0) {
      display = JNI.callPPP(EGL_PLATFORM_SURFACELESS_MESA, MemoryUtil.NULL, MemoryUtil.NULL,
          EGL.getCapabilities().eglGetPlatformDisplayEXT);
      if (!EGL10.eglInitialize(display, new int[1], new int[1])) {
        throw new IllegalStateException("eglInitialize: 0x" + Integer.toHexString(EGL10.eglGetError()));
      }
      EGL.createDisplayCapabilities(display);
      EGL12.eglBindAPI(EGL12.EGL_OPENGL_ES_API);
      PointerBuffer configs = PointerBuffer.allocateDirect(1);
      int[] count = new int[1];
      EGL10.eglChooseConfig(display, new int[] {EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
          EGL12.EGL_RENDERABLE_TYPE, EGL13.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE}, configs, count);
      if (count[0] == 0) {
        throw new IllegalStateException("No EGL config for GLES 2.0");
      }
      context = EGL10.eglCreateContext(display, configs.get(0), EGL10.EGL_NO_CONTEXT,
          new int[] {EGL13.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
    }
    EGL10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);
    GLES.createCapabilities();
  }

  /**
   * A camera frame of the picture (ARGB, row 0 on top): an OES texture whose transform matrix
   * flips y, as a SurfaceTexture's does.
   */
  public static VideoFrame frame(int[] argb, int width, int height, int rotation, long timestampNs) {
    ByteBuffer rgba = ByteBuffer.allocateDirect(argb.length * 4);
    for (int p : argb) {
      rgba.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) 0xFF);
    }
    rgba.flip();
    int picture = GLES20.glGenTextures();
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, picture);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE, rgba);
    long image = KHRImageBase.eglCreateImageKHR(display, context, EGL_GL_TEXTURE_2D_KHR, picture,
        new int[] {EGL_GL_TEXTURE_LEVEL_KHR, 0, EGL10.EGL_NONE});
    int oes = GLES20.glGenTextures();
    GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, oes);
    OESEGLImage.glEGLImageTargetTexture2DOES(GL_TEXTURE_EXTERNAL_OES, image);
    GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
    Matrix flipY = new Matrix();
    flipY.setScale(1f, -1f);
    flipY.postTranslate(0f, 1f);
    // With a null release callback, releasing the frame deletes neither texture nor the EGLImage.
    // Frames from WebRTC's SurfaceTextureHelper instead hand their texture back to the helper when
    // released.
    return new VideoFrame(new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.OES,
        oes, flipY, null, null, (Runnable) null), rotation, timestampNs);
  }

  /**
   * Hands the frame to the track's processor as the camera would, one every 40 ms, giving the
   * detector's thread real time between frames, until a new frame comes back or maxFrames pass.
   * Returns the frame that came back last.
   */
  public static VideoFrame deliver(
      LocalVideoTrack.ExternalVideoFrameProcessing processing, VideoFrame frame, int maxFrames)
      throws InterruptedException {
    VideoFrame out = frame;
    for (int i = 0; i < maxFrames && out == frame; i++) {
      out = processing.onFrame(frame);
      ShadowSystemClock.advanceBy(Duration.ofMillis(40));
      Thread.sleep(25);
    }
    return out;
  }
}
