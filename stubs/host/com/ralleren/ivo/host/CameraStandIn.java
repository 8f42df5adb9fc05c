// Stand-in for the camera device: a front camera under Robolectric that films picture files into the app's ImageReader as YUV_420_888 frames.
package com.ralleren.ivo.host;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * install() registers camera "0" (front facing; its output sizes are those of the pictures) with
 * Robolectric's camera manager and gives each TextureView a surface once it is laid out. When a
 * capture session's repeating request targets an ImageReader, the camera films it: every
 * frameIntervalMs the next picture of the folder (by name, each for framesPerPicture frames, in a
 * loop) is scaled to the reader's size, turned into YUV 420 planes (with a little sensor noise) and
 * handed to the reader's listener on the reader's handler; acquireLatestImage then returns it.
 * show() films one given picture at once. Needs the two shadows below (robolectric.properties "shadows=").
 */
public final class CameraStandIn {
    public static final String CAMERA_ID = "0";

    private static final Map<Surface, ImageReader> readerSurfaces = Collections.synchronizedMap(new WeakHashMap<>());
    // The readers being filmed, each with the session whose repeating request targets it.
    private static final Map<ImageReader, Object> filming = Collections.synchronizedMap(new HashMap<>());
    private static final Map<ImageReader, Frame> latest = new HashMap<>();
    private static final Map<ImageReader, Integer> acquired = new HashMap<>();
    private static ScheduledExecutorService timer;
    private static Application callbacksApp;
    private static long framesFilmed;

    private CameraStandIn() {
    }

    /** frameIntervalMs <= 0: no timed frames, only those of show(). */
    public static void install(File folder, long frameIntervalMs, int framesPerPicture) throws Exception {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        filming.clear();
        synchronized (latest) {
            latest.clear();
            acquired.clear();
        }
        framesFilmed = 0;
        File[] files = folder.listFiles((dir, name) -> name.matches("(?i).*\\.(png|jpe?g|bmp)"));
        List<File> pictures = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        Collections.sort(pictures);

        Set<Size> sizes = new LinkedHashSet<>();
        for (File picture : pictures) {
            BufferedImage image = ImageIO.read(picture);
            sizes.add(new Size(image.getWidth(), image.getHeight()));
        }
        if (sizes.isEmpty()) {
            sizes.add(new Size(640, 480));
        }
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size).addOutputSize(ImageFormat.YUV_420_888, size);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Mounted so that its frames are upright for the screen: CameraActivity takes landscape as 270.
        int sensorOrientation = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 270 : 0;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadowCharacteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        CameraManager manager = app.getSystemService(CameraManager.class);
        ShadowCameraManager shadowManager = Shadow.extract(manager);
        if (Arrays.asList(manager.getCameraIdList()).contains(CAMERA_ID)) {
            shadowManager.removeCamera(CAMERA_ID);
        }
        shadowManager.addCamera(CAMERA_ID, characteristics);

        if (callbacksApp != app) {
            callbacksApp = app;
            app.registerActivityLifecycleCallbacks(new SurfaceGiver());
        }
        if (frameIntervalMs > 0 && !pictures.isEmpty()) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "CameraStandIn");
                thread.setDaemon(true);
                return thread;
            });
            timer.scheduleWithFixedDelay(() -> {
                if (!filming.isEmpty()) {
                    film(pictures.get((int) (framesFilmed++ / Math.max(framesPerPicture, 1) % pictures.size())));
                }
            }, frameIntervalMs, frameIntervalMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Films the picture now, waiting up to 5 s for the camera to stream and for each reader's
     * listener to return. False if no reader is being filmed.
     */
    public static boolean show(File picture) throws InterruptedException {
        for (int i = 0; i < 500 && filming.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return film(picture);
    }

    private static boolean film(File picture) {
        List<ImageReader> readers;
        synchronized (filming) {
            readers = new ArrayList<>(filming.keySet());
        }
        for (ImageReader reader : readers) {
            try {
                Frame frame = new Frame(ImageIO.read(picture), reader.getWidth(), reader.getHeight());
                synchronized (latest) {
                    latest.put(reader, frame);
                }
                ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
                Handler handler = ReflectionHelpers.getField(reader, "mListenerHandler");
                if (listener == null) {
                    continue;
                }
                // A real camera hands frames over without waiting for the consumer. Here filming
                // blocks until each reader's listener has returned, or for up to 5 s when the
                // listener runs on another looper.
                if (handler == null || handler.getLooper() == Looper.myLooper()) {
                    listener.onImageAvailable(reader);
                } else {
                    CountDownLatch done = new CountDownLatch(1);
                    if (handler.post(() -> {
                        try {
                            listener.onImageAvailable(reader);
                        } finally {
                            done.countDown();
                        }
                    })) {
                        done.await(5, TimeUnit.SECONDS);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Could not film " + picture, e);
            }
        }
        return !readers.isEmpty();
    }

    private static Frame acquire(ImageReader reader) {
        synchronized (latest) {
            if (!latest.containsKey(reader)) {
                return null;
            }
            int open = acquired.getOrDefault(reader, 0);
            if (open >= reader.getMaxImages()) {
                throw new IllegalStateException(
                        "maxImages (" + reader.getMaxImages() + ") has already been acquired, call #close before acquiring more.");
            }
            acquired.put(reader, open + 1);
            Frame frame = latest.remove(reader);
            frame.reader = reader;
            return frame;
        }
    }

    /** A YUV_420_888 frame: full-size Y plane, 2x2-subsampled U and V planes (pixel stride 1). */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final Plane[] planes;
        private ImageReader reader;

        Frame(BufferedImage picture, int width, int height) {
            this.width = width;
            this.height = height;
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(picture, 0, 0, width, height, null);
            g.dispose();
            int[] rgb = scaled.getRGB(0, 0, width, height, null, 0, width);
            int cw = (width + 1) / 2;
            int ch = (height + 1) / 2;
            byte[] y = new byte[width * height];
            byte[] u = new byte[cw * ch];
            byte[] v = new byte[cw * ch];
            int[] sums = new int[cw * ch * 4];
            // A real sensor never gives two identical frames: each frame's luma gets its own noise (-2..2).
            Random noise = new Random();
            // BT.601 video range, the inverse of ImageUtils.convertYUV420ToARGB8888.
            for (int i = 0; i < rgb.length; i++) {
                int r = (rgb[i] >> 16) & 0xff;
                int gr = (rgb[i] >> 8) & 0xff;
                int b = rgb[i] & 0xff;
                y[i] = (byte) (((66 * r + 129 * gr + 25 * b + 128) >> 8) + 16 + noise.nextInt(5) - 2);
                int c = ((i / width) / 2 * cw + (i % width) / 2) * 4;
                sums[c] += r;
                sums[c + 1] += gr;
                sums[c + 2] += b;
                sums[c + 3]++;
            }
            for (int c = 0; c < u.length; c++) {
                int n = sums[c * 4 + 3];
                int r = sums[c * 4] / n;
                int gr = sums[c * 4 + 1] / n;
                int b = sums[c * 4 + 2] / n;
                u[c] = (byte) (((-38 * r - 74 * gr + 112 * b + 128) >> 8) + 128);
                v[c] = (byte) (((112 * r - 94 * gr - 18 * b + 128) >> 8) + 128);
            }
            planes = new Plane[] {new FramePlane(y, width), new FramePlane(u, cw), new FramePlane(v, cw)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            synchronized (latest) {
                if (reader != null) {
                    acquired.merge(reader, -1, Integer::sum);
                    reader = null;
                }
            }
        }
    }

    /**
     * YUV_420_888 also allows a pixel stride of 2 for the U and V planes, as many real cameras
     * give. Every plane here has pixel stride 1, and its row stride equals its width.
     */
    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        FramePlane(byte[] bytes, int rowStride) {
            this.buffer = ByteBuffer.wrap(bytes);
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    /** Gives each laid-out TextureView without a surface one, as a window's compositor would. */
    private static final class SurfaceGiver implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
            View decor = activity.getWindow().getDecorView();
            decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> giveSurfaces(decor));
        }

        private static void giveSurfaces(View view) {
            if (view instanceof TextureView && !((TextureView) view).isAvailable()) {
                TextureView textureView = (TextureView) view;
                SurfaceTexture texture = new SurfaceTexture(0);
                textureView.setSurfaceTexture(texture);
                if (textureView.getSurfaceTextureListener() != null) {
                    textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    giveSurfaces(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** The ImageReader as the camera's consumer: knows its surface and hands out the filmed frames. */
    @Implements(ImageReader.class)
    public static class ReaderShadow extends ShadowImageReader {
        @RealObject
        private ImageReader realReader;

        @Implementation
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            readerSurfaces.put(surface, realReader);
            return surface;
        }

        /**
         * Unlike a real ImageReader, which queues frames for acquireNextImage until maxImages are
         * held, each reader here keeps only the last filmed frame. A frame not yet acquired is
         * replaced by the next one, and after an acquire the reader gives null until another frame
         * is filmed.
         */
        @Implementation
        protected Image acquireNextImage() {
            return acquire(realReader);
        }

        @Implementation
        protected Image acquireLatestImage() {
            // This gives the same result as acquireNextImage, since each reader holds at most one
            // frame waiting to be acquired.
            return acquireNextImage();
        }

        @Implementation
        protected void close() {
            filming.remove(realReader);
            super.close();
        }
    }

    /** A capture session: its repeating request starts the filming of its target readers; close stops it. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class SessionShadow extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl realSession;

        /**
         * Only targets that are ImageReader surfaces are filmed. Other targets, such as a
         * TextureView preview, get no frames, unlike with a real camera, which fills every target
         * of the repeating request.
         */
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            for (Surface target : request.getTargets()) {
                ImageReader reader = readerSurfaces.get(target);
                if (reader != null) {
                    filming.put(reader, realSession);
                }
            }
            return super.setRepeatingRequest(request, callback, handler);
        }

        /**
         * Filming ends only on this close, on the reader's own close or on a new install. A
         * stopRepeating call, which stops a real camera's repeating request, leaves the readers
         * being filmed.
         */
        @Implementation
        protected void close() {
            synchronized (filming) {
                filming.values().removeIf(session -> session == realSession);
            }
            super.close();
        }
    }
}
