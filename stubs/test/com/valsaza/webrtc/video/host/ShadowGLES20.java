// Stand-in for the GPU: a Robolectric shadow of android.opengl.GLES20 that hands each call made by
// the project and by org.webrtc to Mesa's software renderer through LWJGL. A GLES 2.0 context must
// be current on the calling thread (CameraHost.makeCurrent).
package com.valsaza.webrtc.video.host;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

import org.lwjgl.opengles.GLES20;
import org.lwjgl.system.MemoryUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(android.opengl.GLES20.class)
public class ShadowGLES20 {
  @Implementation
  protected static void glActiveTexture(int texture) {
    GLES20.glActiveTexture(texture);
  }

  @Implementation
  protected static void glAttachShader(int program, int shader) {
    GLES20.glAttachShader(program, shader);
  }

  @Implementation
  protected static void glBindFramebuffer(int target, int framebuffer) {
    GLES20.glBindFramebuffer(target, framebuffer);
  }

  @Implementation
  protected static void glBindTexture(int target, int texture) {
    GLES20.glBindTexture(target, texture);
  }

  @Implementation
  protected static int glCheckFramebufferStatus(int target) {
    return GLES20.glCheckFramebufferStatus(target);
  }

  @Implementation
  protected static void glCompileShader(int shader) {
    GLES20.glCompileShader(shader);
  }

  @Implementation
  protected static int glCreateProgram() {
    return GLES20.glCreateProgram();
  }

  @Implementation
  protected static int glCreateShader(int type) {
    return GLES20.glCreateShader(type);
  }

  @Implementation
  protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
    // Arrays.copyOfRange pads with zeros past the array's end, so a short array yields name 0,
    // which GL ignores on delete; Android's GLES20 throws IllegalArgumentException instead.
    GLES20.glDeleteFramebuffers(Arrays.copyOfRange(framebuffers, offset, offset + n));
  }

  @Implementation
  protected static void glDeleteProgram(int program) {
    GLES20.glDeleteProgram(program);
  }

  @Implementation
  protected static void glDeleteShader(int shader) {
    GLES20.glDeleteShader(shader);
  }

  @Implementation
  protected static void glDeleteTextures(int n, int[] textures, int offset) {
    // As with glDeleteFramebuffers, a short array is padded with zero names rather than rejected
    // as it is on Android.
    GLES20.glDeleteTextures(Arrays.copyOfRange(textures, offset, offset + n));
  }

  @Implementation
  protected static void glDrawArrays(int mode, int first, int count) {
    GLES20.glDrawArrays(mode, first, count);
  }

  @Implementation
  protected static void glEnableVertexAttribArray(int index) {
    GLES20.glEnableVertexAttribArray(index);
  }

  @Implementation
  protected static void glFramebufferTexture2D(
      int target, int attachment, int textarget, int texture, int level) {
    GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
  }

  @Implementation
  protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
    int[] names = new int[n];
    GLES20.glGenFramebuffers(names);
    System.arraycopy(names, 0, framebuffers, offset, n);
  }

  @Implementation
  protected static void glGenTextures(int n, int[] textures, int offset) {
    int[] names = new int[n];
    GLES20.glGenTextures(names);
    System.arraycopy(names, 0, textures, offset, n);
  }

  @Implementation
  protected static int glGetAttribLocation(int program, String name) {
    return GLES20.glGetAttribLocation(program, name);
  }

  @Implementation
  protected static int glGetError() {
    return GLES20.glGetError();
  }

  @Implementation
  protected static String glGetProgramInfoLog(int program) {
    return GLES20.glGetProgramInfoLog(program);
  }

  @Implementation
  protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
    int[] value = new int[1];
    GLES20.glGetProgramiv(program, pname, value);
    params[offset] = value[0];
  }

  @Implementation
  protected static String glGetShaderInfoLog(int shader) {
    return GLES20.glGetShaderInfoLog(shader);
  }

  @Implementation
  protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
    int[] value = new int[1];
    GLES20.glGetShaderiv(shader, pname, value);
    params[offset] = value[0];
  }

  @Implementation
  protected static int glGetUniformLocation(int program, String name) {
    return GLES20.glGetUniformLocation(program, name);
  }

  @Implementation
  protected static void glLinkProgram(int program) {
    GLES20.glLinkProgram(program);
  }

  @Implementation
  protected static void glPixelStorei(int pname, int param) {
    GLES20.glPixelStorei(pname, param);
  }

  @Implementation
  protected static void glReadPixels(
      int x, int y, int width, int height, int format, int type, Buffer pixels) {
    // Only a direct ByteBuffer works here, read from its position; Android's glReadPixels takes
    // any Buffer.
    GLES20.nglReadPixels(x, y, width, height, format, type,
        MemoryUtil.memAddress((ByteBuffer) pixels));
  }

  @Implementation
  protected static void glShaderSource(int shader, String string) {
    GLES20.glShaderSource(shader, string);
  }

  @Implementation
  protected static void glTexImage2D(int target, int level, int internalformat, int width,
      int height, int border, int format, int type, Buffer pixels) {
    // Only a direct ByteBuffer or null works here; Android's takes any Buffer.
    GLES20.nglTexImage2D(target, level, internalformat, width, height, border, format, type,
        pixels == null ? MemoryUtil.NULL : MemoryUtil.memAddress((ByteBuffer) pixels));
  }

  @Implementation
  protected static void glTexParameterf(int target, int pname, float param) {
    GLES20.glTexParameterf(target, pname, param);
  }

  @Implementation
  protected static void glUniform1f(int location, float x) {
    GLES20.glUniform1f(location, x);
  }

  @Implementation
  protected static void glUniform1i(int location, int x) {
    GLES20.glUniform1i(location, x);
  }

  @Implementation
  protected static void glUniform2f(int location, float x, float y) {
    GLES20.glUniform2f(location, x, y);
  }

  @Implementation
  protected static void glUniform4fv(int location, int count, float[] v, int offset) {
    // A short array is padded with zeros, whereas Android's glUniform4fv throws
    // IllegalArgumentException when fewer than 4 × count values remain.
    GLES20.glUniform4fv(location, Arrays.copyOfRange(v, offset, offset + 4 * count));
  }

  @Implementation
  protected static void glUniformMatrix4fv(
      int location, int count, boolean transpose, float[] value, int offset) {
    // Padded with zeros in the same way, whereas Android's throws when fewer than 16 × count
    // values remain.
    GLES20.glUniformMatrix4fv(
        location, transpose, Arrays.copyOfRange(value, offset, offset + 16 * count));
  }

  @Implementation
  protected static void glUseProgram(int program) {
    GLES20.glUseProgram(program);
  }

  /**
   * Only a direct FloatBuffer works here; Android's takes a direct Buffer of any element type.
   */
  @Implementation
  protected static void glVertexAttribPointer(
      int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
    // A client-side array: GL reads it at draw time, from the buffer's position on.
    GLES20.nglVertexAttribPointer(
        indx, size, type, normalized, stride, MemoryUtil.memAddress((FloatBuffer) ptr));
  }

  @Implementation
  protected static void glViewport(int x, int y, int width, int height) {
    GLES20.glViewport(x, y, width, height);
  }
}
