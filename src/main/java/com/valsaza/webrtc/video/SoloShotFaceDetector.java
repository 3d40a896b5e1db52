/*
 * Samples WebRTC texture frames at most every 100 ms, downscales them to a 640 long side, converts
 * them to I420 and then NV21, and runs ML Kit face detection and selfie segmentation together on
 * one background thread. submitFrame does the capture and conversion on the caller's thread, and
 * the busy flag keeps at most one frame in flight. The worker publishes faces, velocity and mask
 * under the object's monitor. Readers call predict to get faces shifted to their own frame time,
 * and currentPersonMask to get the latest mask. release must come last, because later submissions
 * go to a shut-down executor.
 */
package com.valsaza.webrtc.video;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/** ML Kit：定时检测人脸 + 自拍分割（人像遮罩）。 */
class SoloShotFaceDetector {
    private static final String TAG = "SoloShotFace";
    /** 最多保留 4 张脸。 */
    static final int MAX_FACES = 4;
    /**
     * Frames with a larger long side are scaled down to this size; smaller frames keep their size
     * because the scale is capped at 1.
     */
    private static final int DETECT_LONG_SIDE = 640;
    private static final long INTERVAL_MS = 100; // 约 10 次/秒

    /**
     * Being single-threaded lets detector, segmenter, maskVersion, lastLog and the logged flags be
     * used without locks, since only tasks on this thread touch them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by submitFrame and cleared by the worker after it publishes, or right away when
     * conversion yields null; while it is set, new frames are dropped.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private FaceDetector detector;
    private Segmenter segmenter;
    /**
     * Read and written only in submitFrame, and advanced only when a frame is actually accepted.
     */
    private long lastSubmit;
    private long lastLog;
    private boolean loggedError;
    private boolean loggedSegmentationError;

    /** 检测结果：归一化（0..1，左上原点，buffer 坐标系）。 */
    public static final class DetectedFace {
        final RectF rect;
        /** 头部左右转角（弧度），0 为正脸。 */
        final float yaw;

        public DetectedFace(RectF rect, float yaw) {
            this.rect = rect;
            this.yaw = yaw;
        }
    }

    /**
     * Replaced as a whole and never mutated, so predict can iterate it under the lock while the
     * worker swaps in a new list.
     */
    private List<DetectedFace> faces = Collections.emptyList();
    /**
     * Submission time of the frame the faces came from, which is what predict measures against;
     * lastSeen instead records when detection finished.
     */
    private long facesFrameTime;
    private long lastSeen;
    // 速度（buffer 归一化坐标/毫秒）：按检测结果与当前帧的时间差外推人脸位置。
    private float vx;
    private float vy;
    private static final long HOLD_MS = 500;
    private static final long MAX_PREDICT_MS = 400; // 最多外推 400ms
    private static final long MAX_VELOCITY_GAP_MS = 600;

    /** 自拍分割得到的人像遮罩（单字节 0..255）。 */
    public static final class PersonMask {
        final ByteBuffer data; // width*height，越大越"人"
        final int width;
        final int height;
        final int rotation; // 掩码相对 buffer 的旋转，0 表示无需旋转
        final long version;

        public PersonMask(ByteBuffer data, int width, int height, int rotation, long version) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.version = version;
        }
    }

    private PersonMask personMask;
    private long maskVersion;

    /** 当前人像遮罩，可能为 null。 */
    public synchronized PersonMask currentPersonMask() {
        return personMask;
    }

    /** 预测结果：按外推位移平移过的脸 + 外推用掉的位移。 */
    public static final class Prediction {
        final List<DetectedFace> faces;
        final float dx;
        final float dy;

        public Prediction(List<DetectedFace> faces, float dx, float dy) {
            this.faces = faces;
            this.dx = dx;
            this.dy = dy;
        }
    }

    /** 外推补偿"检测结果比当前帧旧"的延迟。 */
    public synchronized Prediction predict(long frameTimeMs) {
        // The lag is clamped to 0..400 ms. With facesFrameTime 1000 and vx 0.0002, frame 1150
        // shifts by 0.03, frame 1600 is capped at 0.08, and an earlier frame shifts by 0.
        long dt = Math.min(Math.max(0, frameTimeMs - facesFrameTime), MAX_PREDICT_MS);
        float dx = vx * dt;
        float dy = vy * dt;
        ArrayList<DetectedFace> out = new ArrayList<>(faces.size());
        for (DetectedFace f : faces) {
            RectF r = f.rect;
            // Shifted rects are not clamped, so they can extend past 0..1.
            out.add(new DetectedFace(new RectF(r.left + dx, r.top + dy, r.right + dx, r.bottom + dy), f.yaw));
        }
        return new Prediction(out, dx, dy);
    }

    /** 用主体脸（下标 0）中心的位移平滑更新速度；间隔过长或跳位过大时速度清零。 */
    private void updateVelocity(RectF primary, long frameTimeMs) {
        // Runs before faces and facesFrameTime are overwritten, so dt and old refer to the
        // previous detection.
        long dt = frameTimeMs - facesFrameTime;
        if (faces.isEmpty() || dt <= 0 || dt > MAX_VELOCITY_GAP_MS) {
            vx = 0;
            vy = 0;
            return;
        }
        RectF old = faces.get(0).rect;
        float dx = primary.centerX() - old.centerX();
        float dy = primary.centerY() - old.centerY();
        // The jump limit is the previous primary face's own size: with width 0.2, a center move of
        // 0.25 resets the velocity.
        if (Math.abs(dx) > old.width() || Math.abs(dy) > old.height()) {
            // 跳位过大：大概率换了另一个人，不算速度
            vx = 0;
            vy = 0;
            return;
        }
        // This is a half-weight running average. From vx 0, a move of 0.02 over 100 ms gives vx
        // 0.0001 per ms.
        vx = 0.5f * vx + 0.5f * dx / dt;
        vy = 0.5f * vy + 0.5f * dy / dt;
    }

    /** 把直立坐标系（按 rotation 旋正后的图像）下的归一化矩形换回 buffer 坐标系。 */
    private static RectF bufferRectFromUpright(RectF r, int rot) {
        float[] p1 = bufferPointFromUpright(r.left, r.top, rot);
        float[] p2 = bufferPointFromUpright(r.right, r.bottom, rot);
        // Rotation can swap which corner is top-left, so the bounds are rebuilt with min and max.
        return new RectF(
                Math.min(p1[0], p2[0]), Math.min(p1[1], p2[1]),
                Math.max(p1[0], p2[0]), Math.max(p1[1], p2[1]));
    }

    private static float[] bufferPointFromUpright(float x, float y, int rot) {
        switch (rot) {
            // With 90, upright (0.25, 0) maps to buffer (0, 0.75). Any rotation other than 90, 180
            // or 270 is treated as 0.
            case 90: return new float[]{y, 1f - x};
            case 180: return new float[]{1f - x, 1f - y};
            case 270: return new float[]{1f - y, x};
            default: return new float[]{x, y};
        }
    }

    /** 至多每 ~100ms 提交一帧（上一帧未处理完则跳过），缩到长边 640 后交给单线程执行器检测。 */
    public void submitFrame(VideoFrame.TextureBuffer src, int rotation, YuvConverter converter) {
        long now = SystemClock.elapsedRealtime();
        // The time check comes first, so frames arriving too soon never touch the busy flag.
        if (now - lastSubmit < INTERVAL_MS || !busy.compareAndSet(false, true)) return;
        lastSubmit = now;
        int w = src.getWidth();
        int h = src.getHeight();
        // 1280x720 gives scale 0.5 and 640x360; 320x240 keeps scale 1.
        float scale = Math.min(1f, (float) DETECT_LONG_SIDE / Math.max(w, h));
        // Sizes are rounded and the low bit is cleared to keep them even, with a minimum of 2:
        // 1000x555 at scale 0.64 becomes 640x354.
        int dw = Math.max(2, Math.round(w * scale) & ~1);
        int dh = Math.max(2, Math.round(h * scale) & ~1);
        VideoFrame.Buffer scaled = src.cropAndScale(0, 0, w, h, dw, dh);
        VideoFrame.I420Buffer i420;
        try {
            i420 = converter.convert((VideoFrame.TextureBuffer) scaled);
        } finally {
            // The scaled buffer is released whether or not conversion throws; the I420 result
            // belongs to the worker task.
            scaled.release();
        }
        if (i420 == null) {
            busy.set(false);
            return;
        }
        // This submission time, not the completion time, is recorded as the faces' frame time.
        long imageTimeMs = now;
        executor.execute(() -> {
            long t0 = SystemClock.elapsedRealtime();
            List<DetectedFace> detected;
            long tFace;
            PersonMask newMask;
            try {
                int fw = i420.getWidth();
                int fh = i420.getHeight();
                // Passing the rotation makes ML Kit return boxes in the upright image, which
                // detect maps back to buffer coordinates.
                InputImage image = InputImage.fromByteArray(toNv21(i420), fw, fh, rotation, InputImage.IMAGE_FORMAT_NV21);
                // 两个任务先都发出，再依次等待结果
                Task<List<Face>> faceTask = startDetect(image);
                Task<SegmentationMask> maskTask = startSegment(image);
                detected = detect(faceTask, fw, fh, rotation);
                tFace = SystemClock.elapsedRealtime() - t0;
                newMask = segment(maskTask, fw, fh, rotation);
            } finally {
                i420.release();
            }
            long t1 = SystemClock.elapsedRealtime();
            // Timing is logged at most once every 5 s.
            if (t1 - lastLog > 5000) {
                lastLog = t1;
                Log.d(TAG, "检测 " + (t1 - t0) + " ms（人脸 " + tFace + " ms），人脸 "
                        + (detected == null ? 0 : detected.size())
                        + (detected == null || detected.isEmpty() ? "" : String.format(Locale.ROOT, "（转角 %.0f°）", Math.toDegrees(detected.get(0).yaw)))
                        + "，人像遮罩 " + (newMask == null ? "无" : newMask.width + "x" + newMask.height + "（" + newMask.rotation + "°）"));
            }
            synchronized (SoloShotFaceDetector.this) {
                // Replaced every round, so a failed segmentation clears the previous mask to null.
                personMask = newMask;
                if (detected != null && !detected.isEmpty()) {
                    updateVelocity(detected.get(0).rect, imageTimeMs);
                    faces = detected;
                    facesFrameTime = imageTimeMs;
                    lastSeen = t1;
                } else {
                    // Zeroing the velocity keeps held faces from being extrapolated further.
                    vx = 0;
                    vy = 0;
                    // 没检测到或检测失败：短暂保留上一轮结果，超过 HOLD_MS 才清空
                    if (t1 - lastSeen > HOLD_MS) faces = Collections.emptyList();
                }
            }
            // Cleared only after publishing, so the next frame cannot start before this result is
            // visible.
            busy.set(false);
        });
    }

    // 首次使用时创建分割器
    private Task<SegmentationMask> startSegment(InputImage image) {
        try {
            if (segmenter == null) {
                segmenter = Segmentation.getClient(new SelfieSegmenterOptions.Builder()
                        .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
                        .enableRawSizeMask()
                        .build());
            }
            return segmenter.process(image);
        } catch (Exception e) {
            // Creation or start errors become a failed task, so segment's await throws and handles
            // them in the same catch.
            return Tasks.forException(e);
        }
    }

    private PersonMask segment(Task<SegmentationMask> task, int inputW, int inputH, int rotation) {
        try {
            SegmentationMask m = Tasks.await(task);
            int mw = m.getWidth();
            int mh = m.getHeight();
            ByteBuffer fb = m.getBuffer();
            // Reading starts from the beginning and takes one float per mask pixel.
            fb.rewind();
            ByteBuffer out = ByteBuffer.allocateDirect(mw * mh).order(ByteOrder.nativeOrder());
            int n = mw * mh;
            for (int i = 0; i < n; i++) {
                // 0.5 becomes round(127.5) = 128; values outside 0..1 are clamped first.
                float v = Math.max(0f, Math.min(1f, fb.getFloat())); // 截断到 0..1
                out.put((byte) Math.round(v * 255f));
            }
            out.rewind();
            // 掩码长宽方向跟输入可能相反，按长宽比例与 rotation 判断掩码是否需要旋转
            boolean inputLandscape = inputW > inputH;
            boolean maskLandscape = mw > mh;
            boolean rotated = rotation == 90 || rotation == 270;
            // For 640x360 input at rotation 90, a 360x640 mask is already upright and gets 90,
            // while a 640x360 mask is in buffer orientation and gets 0.
            int maskRotation = ((inputLandscape != maskLandscape) == rotated) ? rotation : 0;
            return new PersonMask(out, mw, mh, maskRotation, ++maskVersion);
        } catch (Exception e) {
            // Only the first failure is logged, to avoid flooding the log.
            if (!loggedSegmentationError) Log.e(TAG, "人像分割失败", e);
            loggedSegmentationError = true;
            return null;
        }
    }

    /** 立即返回（内部创建 detector 异常也兜住），等待放到后台线程。 */
    private Task<List<Face>> startDetect(InputImage image) {
        try {
            if (detector == null) {
                detector = FaceDetection.getClient(
                        new FaceDetectorOptions.Builder()
                                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                                .setMinFaceSize(0.05f)
                                .build());
            }
            return detector.process(image);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** 返回 null 表示检测出错（调用方暂时保留现有结果），非 null 才按"看见的人"处理（含空列表）。 */
    private List<DetectedFace> detect(Task<List<Face>> task, int inputW, int inputH, int rotation) {
        try {
            List<Face> faces = Tasks.await(task);
            boolean rotated = rotation == 90 || rotation == 270;
            // When rotated, the upright image's width is the buffer height, so boxes are
            // normalized against swapped sides.
            int refW = rotated ? inputH : inputW;
            int refH = rotated ? inputW : inputH;
            List<DetectedFace> out = new ArrayList<>();
            for (Face f : faces) {
                Rect b = f.getBoundingBox();
                RectF norm = bufferRectFromUpright(
                        new RectF(b.left / (float) refW, b.top / (float) refH,
                                b.right / (float) refW, b.bottom / (float) refH),
                        rotation);
                // ML Kit reports yaw in degrees; it is stored in radians.
                out.add(new DetectedFace(norm, (float) Math.toRadians(f.getHeadEulerAngleY())));
            }
            // 脸面积最大的在最前（下标 0 为主体）
            Collections.sort(out, (a, b) -> compareFacesByArea(a, b));
            // The prefix is copied so the returned list does not keep a view onto the longer list.
            return out.size() > MAX_FACES ? new ArrayList<>(out.subList(0, MAX_FACES)) : out;
        } catch (Exception e) {
            // 检测失败 ≠ 没人：返回 null 让调用方暂时保留上一轮结果
            if (!loggedError) Log.e(TAG, "人脸检测失败", e);
            loggedError = true;
            return null;
        }
    }

    /**
     * Comparing b before a sorts by area from largest to smallest.
     */
    private static int compareFacesByArea(DetectedFace a, DetectedFace b) {
        float areaB = b.rect.width() * b.rect.height();
        float areaA = a.rect.width() * a.rect.height();
        return Float.compare(areaB, areaA);
    }

    /** I420 转 NV21（Y 平面 + VU 交错），按真实 stride 逐行拷入。 */
    private static byte[] toNv21(VideoFrame.I420Buffer b) {
        int w = b.getWidth();
        int h = b.getHeight();
        int chromaW = (w + 1) / 2;
        int chromaH = (h + 1) / 2;
        // 640x360 needs 230400 Y bytes plus 320*2*180 = 115200 VU bytes.
        byte[] out = new byte[w * h + chromaW * 2 * chromaH];

        ByteBuffer y = b.getDataY();
        int yStride = b.getStrideY();
        for (int row = 0; row < h; row++) {
            // Rows are located by stride because planes may be padded past w bytes.
            y.position(row * yStride);
            y.get(out, row * w, w);
        }

        ByteBuffer u = b.getDataU();
        ByteBuffer v = b.getDataV();
        int uStride = b.getStrideU();
        int vStride = b.getStrideV();
        byte[] ru = new byte[chromaW];
        byte[] rv = new byte[chromaW];
        int k = w * h;
        for (int row = 0; row < chromaH; row++) {
            u.position(row * uStride);
            u.get(ru);
            v.position(row * vStride);
            v.get(rv);
            for (int col = 0; col < chromaW; col++) {
                // NV21 puts V before U in each pair.
                out[k++] = rv[col];
                out[k++] = ru[col];
            }
        }
        return out;
    }

    /** 在执行器线程上关闭检测器与分割器，然后关闭执行器。 */
    public void release() {
        // The close task runs after any queued detection. shutdown then rejects new tasks, so
        // submitFrame must not be called after release.
        executor.execute(() -> {
            if (detector != null) {
                detector.close();
                detector = null;
            }
            if (segmenter != null) {
                segmenter.close();
                segmenter = null;
            }
        });
        executor.shutdown();
    }
}
