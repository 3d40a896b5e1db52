/*
 * Softens skin on camera frames in one GPU pass and hands back an I420 frame, keeping the original
 * rotation and timestamp. onFrame passes a frame through unchanged unless the level is nonzero, GL
 * has not failed, and the buffer is an OES texture. Otherwise it submits the frame to the face
 * detector and turns the predicted faces into ellipse uniforms with fillFaces. It then draws the
 * fragment shader into an RGBA framebuffer and converts that with YuvConverter. GL objects are
 * created lazily on the frame thread, whose Looper is captured so release can post releaseGl back
 * to it; any RuntimeException disables processing for good.
 */
package com.valsaza.webrtc.video;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Locale;

import org.webrtc.GlShader;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.GlUtil;
import org.webrtc.RendererCommon;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/**
 * SoloShot 美颜滤镜：在 GPU 上对检测到的人脸区域做保边磨皮。
 *
 * <p>以亮度为引导，邻域里与中心亮度相近的像素才参与平均（范围核），只改亮度、不动色度。
 * 肤色由 YCbCr 色度判定；人脸区域取检测框推出的椭圆，有人像分割遮罩时以遮罩为准
 * （见 {@link SoloShotFaceDetector}）。
 *
 * <p>算法一 pass，输入是 GL_OES（相机）纹理，输出转回 I420。
 */
public class SoloShotBeautyProcessor implements LocalVideoTrack.ExternalVideoFrameProcessing {
  private static final String TAG = "SoloShotBeauty";

  /**
   * tc is the sampling coordinate after texMatrix. bufUv and pos use a top-left origin in
   * output-buffer pixels, the same units fillFaces writes for face centres and half-axes.
   */
  private static final String VERTEX_SHADER = ""
      + "uniform mat4 texMatrix;\n"
      + "uniform vec2 bufSize;\n"
      + "attribute vec4 in_pos;\n"
      + "attribute vec4 in_tc;\n"
      + "varying vec2 tc;\n"
      + "varying vec2 pos;\n"
      + "varying vec2 bufUv;\n"
      + "void main() {\n"
      + "  gl_Position = in_pos;\n"
      + "  tc = (texMatrix * in_tc).xy;\n"
      + "  bufUv = vec2(in_tc.x, 1.0 - in_tc.y);\n"  // 翻转 y：左上原点
      + "  pos = bufUv * bufSize;\n"                 // 缓冲像素坐标（与人脸框同系）
      + "}\n";

  /**
   * A pixel is copied unchanged when its region weight or its skin weight is zero. Otherwise its
   * luma is averaged with 16 ring taps, each scaled by exp(-d*d*invTwoSigma2) of its luma
   * difference d from the centre. The same luma change is added to R, G and B. Example at level 1:
   * sigma 0.06 gives invTwoSigma2 ≈ 138.9, so a tap 0.06 brighter keeps exp(-0.5) ≈ 0.61 of its
   * spatial weight and one 0.12 brighter keeps exp(-2) ≈ 0.14. Only the x component of skinMask is
   * used. In ellipse, r = 1 on the boundary; the weight is full below 0.7 and fades to zero at
   * 1.0.
   */
  private static final String FRAGMENT_SHADER = ""
      + "#extension GL_OES_EGL_image_external : require\n"
      + "#ifdef GL_FRAGMENT_PRECISION_HIGH\n"
      + "precision highp float;\n"
      + "#else\n"
      // 片段着色器不支持 highp 时退到 mediump。
      + "precision mediump float;\n"
      + "#endif\n"
      + "varying vec2 tc;\n"
      + "varying vec2 pos;\n"
      + "varying vec2 bufUv;\n"
      + "uniform samplerExternalOES tex;\n"
      + "uniform sampler2D personMask;\n"
      + "uniform int maskRotation;\n"
      + "uniform int hasPerson;\n"
      + "uniform vec2 maskOffset;\n"     // 遮罩与当前画面之间的位移补偿
      + "uniform vec2 stepX;\n"
      + "uniform vec2 stepY;\n"
      + "uniform float radius;\n"
      + "uniform float invTwoSigma2;\n"
      + "uniform float smoothAmt;\n"
      + "uniform vec2 down;\n"                  // 人的「下」（缓冲像素空间）
      + "uniform int faceCount;\n"
      + "uniform vec4 faces[4];\n"              // 肤色区域（mask 带）：cx, cy, halfAcross, halfAlong
      + "uniform vec4 cores[4];\n"              // 美颜 core
      + "float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
      + "void tap(vec2 o, float ws, float yc, inout float sum, inout float wsum) {\n"
      + "  float y = luma(texture2D(tex, tc + o.x * stepX + o.y * stepY).rgb);\n"
      + "  float d = y - yc;\n"
      + "  float w = ws * exp(-d * d * invTwoSigma2);\n"
      + "  sum += y * w;\n"
      + "  wsum += w;\n"
      + "}\n"
      // 按 Cb/Cr 的色相与饱和度判肤色：core 内判定放宽；x 为主遮罩。
      + "vec2 skinMask(float Cb, float Cr, float y, float core) {\n"
      + "  vec2 d = (vec2(Cb, Cr) - 0.5) * 255.0;\n"
      + "  float sat = length(d);\n"
      + "  float hueOk = 0.0;\n"
      + "  if (sat >= 1.0) {\n"
      + "    float hue = atan(d.y, d.x) * 57.29578;\n"
      + "    hueOk = smoothstep(78.0, 92.0, hue) * (1.0 - smoothstep(148.0, 160.0, hue));\n"
      + "  }\n"
      // base：饱和度过高或太暗的不算皮肤。
      + "  float base   = (1.0 - smoothstep(85.0, 110.0, sat)) * smoothstep(0.10, 0.25, y);\n"
      + "  float strict = hueOk * smoothstep(8.0, 18.0, sat) * base;\n"
      + "  float loose  = mix(1.0, hueOk, smoothstep(15.0, 30.0, sat)) * base;\n"
      // weak：loose 再要求一点饱和度。
      + "  float weak   = loose * smoothstep(4.0, 12.0, sat);\n"
      + "  return vec2(mix(strict, loose, core), mix(strict, weak, core));\n"
      + "}\n"
      + "float ellipse(vec4 f, vec2 across) {\n"
      + "  vec2 d = pos - f.xy;\n"
      + "  float r = length(vec2(dot(d, across) / f.z, dot(d, down) / f.w));\n"
      + "  return 1.0 - smoothstep(0.7, 1.0, r);\n"
      + "}\n"
      + "float personAt() {\n"
      // 遮罩按采集时的朝向存着：转回去和画面对齐再取样。
      + "  vec2 b = bufUv - maskOffset;\n"
      + "  vec2 uv = b;\n"
      + "  if (maskRotation == 90) uv = vec2(1.0 - b.y, b.x);\n"
      + "  else if (maskRotation == 180) uv = vec2(1.0 - b.x, 1.0 - b.y);\n"
      + "  else if (maskRotation == 270) uv = vec2(b.y, 1.0 - b.x);\n"
      + "  return smoothstep(0.3, 0.7, texture2D(personMask, uv).r);\n"
      + "}\n"
      // x=脸部椭圆（max 连起多张脸，有人像遮罩时改用遮罩）；y=core 椭圆（乘人像遮罩）。
      + "vec2 regionMask() {\n"
      + "  vec2 across = vec2(-down.y, down.x);\n"
      + "  vec2 m = vec2(0.0);\n"
      + "  for (int i = 0; i < 4; i++) {\n"
      + "    if (i >= faceCount) break;\n"
      + "    m = max(m, vec2(ellipse(faces[i], across), ellipse(cores[i], across)));\n"
      + "  }\n"
      + "  if (hasPerson == 0) return m;\n"
      + "  float person = personAt();\n"
      + "  return vec2(person, m.y * person);\n"
      + "}\n"
      + "void main() {\n"
      + "  vec3 rgb = texture2D(tex, tc).rgb;\n"
      + "  vec2 ri = regionMask();\n"
      + "  if (ri.x <= 0.0) {\n"
      + "    gl_FragColor = vec4(rgb, 1.0);\n"
      + "    return;\n"
      + "  }\n"
      + "  float y = luma(rgb);\n"
      + "  float Cb = dot(rgb, vec3(-0.168736, -0.331264, 0.5)) + 0.5;\n"
      + "  float Cr = dot(rgb, vec3(0.5, -0.418688, -0.081312)) + 0.5;\n"
      // 区域权重乘肤色权重。
      + "  float mask = ri.x * skinMask(Cb, Cr, y, ri.y).x;\n"
      + "  if (mask <= 0.0) {\n"
      + "    gl_FragColor = vec4(rgb, 1.0);\n"
      + "    return;\n"
      + "  }\n"
      // 内圈 8 点（半径一半）+ 外圈 8 点，按亮度差加权。
      + "  float sum = y;\n"
      + "  float wsum = 1.0;\n"
      + "  float h = radius * 0.5;\n"
      + "  tap(h * vec2( 0.9239,  0.3827), 1.0, y, sum, wsum);\n"
      + "  tap(h * vec2( 0.3827,  0.9239), 1.0, y, sum, wsum);\n"
      + "  tap(h * vec2(-0.3827,  0.9239), 1.0, y, sum, wsum);\n"
      + "  tap(h * vec2(-0.9239,  0.3827), 1.0, y, sum, wsum);\n"
      + "  tap(h * vec2(-0.9239, -0.3827), 1.0, y, sum, wsum);\n"
      + "  tap(h * vec2(-0.3827, -0.9239), 1.0, y, sum, wsum);\n"
      + "  tap(h * vec2( 0.3827, -0.9239), 1.0, y, sum, wsum);\n"
      + "  tap(h * vec2( 0.9239, -0.3827), 1.0, y, sum, wsum);\n"
      + "  tap(radius * vec2( 1.0,     0.0    ), 0.6, y, sum, wsum);\n"
      + "  tap(radius * vec2( 0.7071,  0.7071 ), 0.6, y, sum, wsum);\n"
      + "  tap(radius * vec2( 0.0,     1.0    ), 0.6, y, sum, wsum);\n"
      + "  tap(radius * vec2(-0.7071,  0.7071 ), 0.6, y, sum, wsum);\n"
      + "  tap(radius * vec2(-1.0,     0.0    ), 0.6, y, sum, wsum);\n"
      + "  tap(radius * vec2(-0.7071, -0.7071 ), 0.6, y, sum, wsum);\n"
      + "  tap(radius * vec2( 0.0,    -1.0    ), 0.6, y, sum, wsum);\n"
      + "  tap(radius * vec2( 0.7071, -0.7071 ), 0.6, y, sum, wsum);\n"
      + "  float y1 = mix(y, sum / wsum, mask * smoothAmt);\n"
      + "  gl_FragColor = vec4(clamp(rgb + (y1 - y), 0.0, 1.0), 1.0);\n"
      + "}\n";

  // 磨皮半径（像素，按 1080p 计），按档位。
  private static final float[] RADIUS = {0.0f, 4.0f, 6.0f, 8.0f};
  // 范围核：亮度差明显大于此值的邻居几乎不参与平均。
  private static final float[] SIGMA_R = {0.0f, 0.06f, 0.08f, 0.1f};
  // 混合强度：平滑后的亮度与原亮度的混合比例。
  private static final float[] SMOOTH = {0.0f, 0.6f, 0.8f, 0.95f};

  // 脸部椭圆半轴 = 人脸框尺寸的倍数。
  private static final float FACE_HALF_ACROSS = 0.9f;
  /**
   * Both half-axes scale the box size in buffer pixels; e.g. a box 200 px along the person gives a
   * face half-axis of 210 px and a core half-axis of 150 px.
   */
  private static final float FACE_HALF_ALONG = 1.05f;

  // core 椭圆：其中肤色判定放宽。
  private static final float CORE_HALF_ALONG = 0.75f;
  private static final float CORE_HALF_ACROSS = 0.6f;

  // 偏航时椭圆的平移与加宽系数；脸部椭圆中心沿「下」的偏移。
  private static final float YAW_SHIFT = 0.5f;
  /**
   * Moves the face ellipse centre toward the person's down by this fraction of the along size,
   * e.g. 50 px for along = 200.
   */
  private static final float FACE_CENTER_SHIFT = 0.25f;
  private static final float CORE_YAW_SHIFT = 0.25f;
  /**
   * The face half-across is multiplied by 1 + YAW_WIDEN·|sin(yaw)|, e.g. 1.3 when |sin(yaw)| =
   * 0.5; the core ellipse is never widened.
   */
  private static final float YAW_WIDEN = 0.6f;

  /**
   * The four corners form a triangle strip covering clip space. FULL_RECT_TC maps them to 0..1
   * with (0,0) at the bottom-left, which the vertex shader flips.
   */
  private static final FloatBuffer FULL_RECT_POS = GlUtil.createFloatBuffer(new float[] {
      -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
  private static final FloatBuffer FULL_RECT_TC = GlUtil.createFloatBuffer(new float[] {
      0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

  // 0 档 = 不处理，直接透传。
  private volatile int level = 0;
  private final SoloShotFaceDetector faceDetector = new SoloShotFaceDetector();
  /**
   * Four floats per face (cx, cy, halfAcross, halfAlong), sized for the shader's four-element
   * arrays. Entries past the returned face count are uploaded too, but the shader loop stops at
   * faceCount.
   */
  private final float[] faceUniforms = new float[16];
  private final float[] coreUniforms = new float[16];

  // GL 全部懒加载：没开美颜就不碰 GPU。
  private Handler glHandler;
  /**
   * Null until ensureGl runs and again after releaseGl; ensureGl uses it to tell whether the
   * program and its locations exist.
   */
  private GlShader shader;
  private GlTextureFrameBuffer frameBuffer;
  private YuvConverter yuvConverter;
  /**
   * Uniform locations, looked up once in ensureGl and reused on every frame.
   */
  private int texMatrixLoc;
  private int stepXLoc;
  private int stepYLoc;
  private int radiusLoc;
  private int invTwoSigma2Loc;
  private int smoothLoc;
  private int bufSizeLoc;
  private int downLoc;
  private int faceCountLoc;
  private int facesLoc;
  private int coresLoc;
  private int maskRotationLoc;
  private int hasPersonLoc;
  private int maskOffsetLoc;

  /**
   * Zero means the texture does not exist yet; personTexture creates each one on first need.
   */
  private int maskTexture;
  private int whiteTexture;
  /**
   * -1 forces the first mask seen after creation or releaseGl to be uploaded.
   */
  private long uploadedMaskVersion = -1;

  /**
   * Set only in onFrame's catch and never cleared, so one failure leaves all later frames
   * unprocessed.
   */
  private boolean glFailed = false;
  /**
   * statsStart == 0 marks an unstarted window; statsProcessed counts only frames that were
   * actually converted.
   */
  private long statsStart;
  private int statsFrames;

  private int statsProcessed;
  private int statsFaces;

  /** 按帧旋转角给出缓冲坐标系里「下」的单位向量。 */
  private static float[] downVector(int rotation) {
    // In buffer pixels with y growing downward. For example, rotation 90 gives down = (1,0), so
    // the person's feet point toward +x. Any value other than 90, 180 or 270 is treated as
    // upright.
    switch (rotation) {
      case 90:
        return new float[] {1f, 0f};
      case 180:
        return new float[] {0f, -1f};
      case 270:
        return new float[] {-1f, 0f};
      default:
        return new float[] {0f, 1f};
    }
  }

  /**
   * The Handler binds to the Looper of the thread that first delivers a frame. Program setup runs
   * only once; sampler units (tex = 0, personMask = 1) are set here because they stay in the
   * program.
   */
  private void ensureGl() {
    if (glHandler == null) {
      glHandler = new Handler(Looper.myLooper());
    }

    if (shader != null) {
      return;
    }
    shader = new GlShader(VERTEX_SHADER, FRAGMENT_SHADER);
    // glUniform1i acts on the program in use, so the program must be current before the sampler
    // assignments.
    shader.useProgram();

    GLES20.glUniform1i(shader.getUniformLocation("tex"), 0);
    texMatrixLoc = shader.getUniformLocation("texMatrix");
    stepXLoc = shader.getUniformLocation("stepX");
    stepYLoc = shader.getUniformLocation("stepY");
    radiusLoc = shader.getUniformLocation("radius");
    invTwoSigma2Loc = shader.getUniformLocation("invTwoSigma2");
    smoothLoc = shader.getUniformLocation("smoothAmt");
    bufSizeLoc = shader.getUniformLocation("bufSize");
    downLoc = shader.getUniformLocation("down");
    faceCountLoc = shader.getUniformLocation("faceCount");
    facesLoc = shader.getUniformLocation("faces");
    coresLoc = shader.getUniformLocation("cores");

    maskRotationLoc = shader.getUniformLocation("maskRotation");
    hasPersonLoc = shader.getUniformLocation("hasPerson");
    maskOffsetLoc = shader.getUniformLocation("maskOffset");
    GLES20.glUniform1i(shader.getUniformLocation("personMask"), 1);

    frameBuffer = new GlTextureFrameBuffer(GLES20.GL_RGBA);
    yuvConverter = new YuvConverter();
  }

  /** 把检测框变成 uniform：换成输出缓冲（可能非方形）里像素坐标下的椭圆参数。 */
  private int fillFaces(List<SoloShotFaceDetector.DetectedFace> list, int rotation,
      float[] down, int bw, int bh) {
    // Box coordinates are normalised and are scaled by the buffer size. At rotation 90 or 270 the
    // person's across direction runs along buffer y, so width and height swap. Example: 1280×720,
    // rect 0.2×0.3, rotation 90: faceW = 256, faceH = 216, across = 216, along = 256.
    boolean swap = rotation == 90 || rotation == 270;
    // 与「下」垂直的方向，偏航时椭圆沿它平移。
    float ax = down[1];
    // This vector is the negative of the shader's across. Only the shift direction depends on the
    // sign, since the shader uses the projection squared.
    float ay = -down[0];

    int n = 0;
    for (SoloShotFaceDetector.DetectedFace face : list) {
      // n counts only accepted faces, so skipped boxes leave no gaps in the uniform arrays.
      if (n >= SoloShotFaceDetector.MAX_FACES) break;
      RectF r = face.rect;
      float faceW = r.width() * bw;
      float faceH = r.height() * bh;
      float across = swap ? faceH : faceW;
      float along = swap ? faceW : faceH;
      if (across < 1 || along < 1) {
        continue;// 过小的框会让椭圆除以接近零的半轴
      }
      float cx = r.centerX() * bw;
      float cy = r.centerY() * bh;
      // Example: s = 0.5 with across = 216 gives faceShift = 54 px, coreShift = 27 px and a face
      // half-across of 0.9·216·1.3 ≈ 252.7.
      float s = -(float) Math.sin(face.yaw);
      float yawAmount = Math.abs(s);
      float faceShift = s * YAW_SHIFT * across;
      float coreShift = s * CORE_YAW_SHIFT * across;
      // 脸部椭圆随偏航平移并加宽；core 椭圆只平移。
      faceUniforms[4 * n + 0] = faceShift * ax + (FACE_CENTER_SHIFT * down[0] * along + cx);
      faceUniforms[4 * n + 1] = faceShift * ay + (FACE_CENTER_SHIFT * down[1] * along + cy);
      faceUniforms[4 * n + 2] = FACE_HALF_ACROSS * across * (1f + YAW_WIDEN * yawAmount);
      faceUniforms[4 * n + 3] = FACE_HALF_ALONG * along;
      coreUniforms[4 * n + 0] = cx + coreShift * ax;
      coreUniforms[4 * n + 1] = cy + coreShift * ay;
      coreUniforms[4 * n + 2] = CORE_HALF_ACROSS * across;
      coreUniforms[4 * n + 3] = CORE_HALF_ALONG * along;
      ++n;
    }
    // May be 0 when every box is too small; onFrame then passes the frame through.
    return n;
  }

  /**
   * Each call counts one frame. Once a window reaches 5 s, it logs the overall frame rate, the
   * rate of processed frames and the latest face count, then starts a new window.
   */
  private void logStats(int faces) {
    long now = SystemClock.elapsedRealtime();
    if (statsStart == 0) {
      statsStart = now;
    }
    ++statsFrames;
    statsFaces = faces;// 最近一帧的人脸数
    if (now - statsStart < 5000) {
      return;
    }
    float sec = (now - statsStart) / 1000f;
    Log.d(TAG, String.format(Locale.ROOT, "%.1f fps，美颜 %.1f fps，人脸 %d 张",
        statsFrames / sec, statsProcessed / sec, statsFaces));
    statsStart = now;
    statsFrames = 0;
    statsProcessed = 0;
  }

  /**
   * Leaves the new texture bound on the active unit; the white-texture upload in personTexture
   * relies on that binding.
   */
  private static int newMaskTexture() {
    int id = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
    return id;
  }

  /** 人像遮罩纹理：版本变化时才重新上传。 */
  private int personTexture(SoloShotFaceDetector.PersonMask mask) {
    if (mask == null) {
      // 没有遮罩时绑定 1×1 白色纹理占位。
      if (whiteTexture == 0) {
        whiteTexture = newMaskTexture();
        ByteBuffer white = ByteBuffer.allocateDirect(1);
        white.put(0, (byte) 0xFF);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, 1, 1, 0,
            GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, white);
      }
      return whiteTexture;
    }
    if (maskTexture == 0) {
      maskTexture = newMaskTexture();
    }
    if (mask.version != uploadedMaskVersion) {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
      GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mask.width, mask.height, 0,
          GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mask.data);
      uploadedMaskVersion = mask.version;
    }
    return maskTexture;
  }

  /**
   * Must run on the GL thread: onFrame calls it inline from its catch, and release posts it. Zero
   * names in the delete list are ignored by GL. The version reset makes a recreated mask texture
   * upload again.
   */
  private void releaseGl() {
    if (shader != null) {
      shader.release();
      shader = null;
    }
    if (frameBuffer != null) {
      frameBuffer.release();
      frameBuffer = null;
    }
    if (yuvConverter != null) {
      yuvConverter.release();
      yuvConverter = null;
    }
    int[] textures = new int[] {maskTexture, whiteTexture};
    if (maskTexture != 0 || whiteTexture != 0) {
      GLES20.glDeleteTextures(2, textures, 0);
    }
    maskTexture = 0;
    whiteTexture = 0;
    uploadedMaskVersion = -1;
  }

  @Override
  public VideoFrame onFrame(VideoFrame frame) {
    // The volatile level is read once, so all three table lookups use the same index even if
    // setLevel runs concurrently.
    int lvl = level;
    if (lvl == 0 || glFailed) {
      return frame;
    }
    VideoFrame.Buffer buffer = frame.getBuffer();
    if (!(buffer instanceof VideoFrame.TextureBuffer)) {
      return frame;
    }
    VideoFrame.TextureBuffer src = (VideoFrame.TextureBuffer) buffer;
    if (src.getType() != VideoFrame.TextureBuffer.Type.OES) {
      return frame;
    }

    try {
      ensureGl();

      // 把当前帧交给人脸检测器，再取本帧的预测结果。
      faceDetector.submitFrame(src, frame.getRotation(), yuvConverter);
      long nowMs = SystemClock.elapsedRealtime();
      SoloShotFaceDetector.Prediction pred = faceDetector.predict(nowMs);
      List<SoloShotFaceDetector.DetectedFace> faces = pred.faces;
      logStats(faces.size());
      // A frame without faces is still counted by logStats, but not as processed.
      if (faces.isEmpty()) {
        return frame;
      }

      int w = src.getWidth();
      int h = src.getHeight();
      float[] down = downVector(frame.getRotation());
      int faceCount = fillFaces(faces, frame.getRotation(), down, w, h);
      if (faceCount == 0) {
        return frame;
      }
      frameBuffer.setSize(w, h);

      float[] texMatrix =
          RendererCommon.convertMatrixFromAndroidGraphicsMatrix(src.getTransformMatrix());
      // Example: 1280×720 gives 720/1080 ≈ 0.667, so level 3's radius of 8 becomes about 5.3 px.
      float radiusScale = Math.min(w, h) / 1080f;// 滤波半径随分辨率缩放

      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFrameBufferId());
      GLES20.glViewport(0, 0, w, h);

      shader.useProgram();
      shader.setVertexAttribArray("in_pos", 2, FULL_RECT_POS);
      shader.setVertexAttribArray("in_tc", 2, FULL_RECT_TC);

      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, src.getTextureId());
      // 按变换矩阵算出一个像素在纹理坐标里的步长。
      GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
      // The first two matrix columns scaled by 1/w and 1/h turn a one-pixel buffer step into
      // texture coordinates, so taps stay in output pixels even when texMatrix rotates or flips.
      GLES20.glUniform2f(stepXLoc, texMatrix[0] / w, texMatrix[1] / w);
      GLES20.glUniform2f(stepYLoc, texMatrix[4] / h, texMatrix[5] / h);
      GLES20.glUniform1f(radiusLoc, RADIUS[lvl] * radiusScale);
      // Level 0 returned earlier, so SIGMA_R here is nonzero and the division is defined.
      GLES20.glUniform1f(invTwoSigma2Loc, 1.0f / (2.0f * SIGMA_R[lvl] * SIGMA_R[lvl]));
      GLES20.glUniform1f(smoothLoc, SMOOTH[lvl]);
      GLES20.glUniform2f(bufSizeLoc, w, h);
      GLES20.glUniform2f(downLoc, down[0], down[1]);
      GLES20.glUniform1i(faceCountLoc, faceCount);
      GLES20.glUniform4fv(facesLoc, SoloShotFaceDetector.MAX_FACES, faceUniforms, 0);
      GLES20.glUniform4fv(coresLoc, SoloShotFaceDetector.MAX_FACES, coreUniforms, 0);

      // 人像遮罩绑到纹理单元 1。
      SoloShotFaceDetector.PersonMask mask = faceDetector.currentPersonMask();
      GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, personTexture(mask));
      // Only 90, 180 and 270 rotate the mask lookup in the shader; any other value samples it as
      // stored.
      GLES20.glUniform1i(maskRotationLoc, mask == null ? 0 : mask.rotation);
      GLES20.glUniform1i(hasPersonLoc, mask == null ? 0 : 1);
      GLES20.glUniform2f(maskOffsetLoc, pred.dx, pred.dy);

      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

      // Unbinds both texture units and the framebuffer after drawing. A GL error makes
      // checkNoGLES2Error throw, which lands in the catch below.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      GlUtil.checkNoGLES2Error("SoloShotBeauty.draw");

      // 输出纹理已按变换矩阵画正：用单位矩阵包装后转回 I420。
      TextureBufferImpl outBuffer = new TextureBufferImpl(w, h,
          VideoFrame.TextureBuffer.Type.RGB, frameBuffer.getTextureId(), new Matrix(), glHandler,
          yuvConverter, null);
      // The wrapper is released right after conversion. If conversion returns null, the original
      // frame is passed through and is not counted as processed.
      VideoFrame.I420Buffer i420 = yuvConverter.convert(outBuffer);
      outBuffer.release();
      if (i420 == null) {
        return frame;
      }
      ++statsProcessed;
      return new VideoFrame(i420, frame.getRotation(), frame.getTimestampNs());
    } catch (RuntimeException e) {
      Log.e(TAG, "美颜处理失败，之后关闭美颜", e);
      glFailed = true;
      releaseGl();
      return frame;
    }
  }

  /**
   * 收尾：关闭人脸检测器；GL 资源只在渲染线程用过才有，有就投递到该线程释放。
   */
  public void release() {
    // The detector is released on the calling thread. If no frame was ever processed, glHandler is
    // null and no GL cleanup is posted.
    faceDetector.release();
    Handler h = glHandler;
    if (h != null) {
      h.post(this::releaseGl);
    }
  }

  /** @param level 0 关闭，1~3 依次加重。 */
  public void setLevel(int level) {
    // Clamps to 0..3, e.g. 5 becomes 3 and -1 becomes 0, matching the tables' four entries.
    this.level = Math.max(0, Math.min(3, level));
  }
}
