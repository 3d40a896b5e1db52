// Stand-in for WebRTC's native library, absent in a JVM: a Robolectric shadow of
// org.webrtc.JniCommon's byte-buffer natives. Buffers are plain direct buffers that the garbage
// collector frees, so freeing does nothing.
package com.valsaza.webrtc.video.host;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.JniCommon;

@Implements(JniCommon.class)
public class ShadowJniCommon {
  @Implementation
  protected static ByteBuffer nativeAllocateByteBuffer(int size) {
    return ByteBuffer.allocateDirect(size);
  }

  /**
   * Empty here, unlike WebRTC's native call, which releases the memory that
   * nativeAllocateByteBuffer reserved outside the Java heap.
   */
  @Implementation
  protected static void nativeFreeByteBuffer(ByteBuffer buffer) {}
}
