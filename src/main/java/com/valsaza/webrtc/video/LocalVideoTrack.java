/*
 * Only declares the per-frame callback; LocalVideoTrack itself has no state or methods.
 */
package com.valsaza.webrtc.video;

import org.webrtc.VideoFrame;

/** 本地视频轨：采集到的每一帧先交给外部处理器，发送它返回的帧。 */
public class LocalVideoTrack {
  /** 外部帧处理：返回要发送的帧（可以就是传入的那一帧）。 */
  public interface ExternalVideoFrameProcessing {
    VideoFrame onFrame(VideoFrame frame);
  }
}
