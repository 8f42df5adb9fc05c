/*
 * Receives camera frames from an ImageReader, copies their three YUV planes into reusable arrays
 * and passes them to the subclass through processImage. Conversion to ARGB is deferred until the
 * subclass calls getRgbBytes. Only one frame is in flight at a time: isProcessingFrame is set when
 * a frame is taken and cleared, with the image closed, when readyForNextImage runs. In onCreate,
 * once the permission check passes, setFragment picks a camera by the lens facing from the
 * launching intent and attaches the preview fragment, whose size callback fills previewWidth and
 * previewHeight; frames are ignored until both are set. A background handler thread lives from
 * onResume to onPause, and runInBackground posts to it only while it exists.
 */
package com.ralleren.ivo.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.Image.Plane;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.util.Size;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ralleren.ivo.MyApplication;
import com.ralleren.ivo.MyExceptionHandler;
import com.ralleren.ivo.ui.env.ImageUtils;
import com.ralleren.ivo.ui.fragments.CameraConnectionFragment;
import com.ralleren.ivo.utils.Utils;

import ralleren.ivo.R;

import java.nio.ByteBuffer;

public abstract class CameraActivity extends AppCompatActivity implements ImageReader.OnImageAvailableListener {

    /**
     * Both stay 0 until the fragment reports a preview size, and onImageAvailable drops every
     * frame while either is 0.
     */
    protected int previewWidth = 0;
    protected int previewHeight = 0;

    protected boolean isFragmentInitialized = false;
    /**
     * Cleared only by the post-inference callback or by onResume, so while it is true each
     * arriving frame is closed and dropped.
     */
    protected boolean isProcessingFrame = false;

    private int yRowStride;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * One array per YUV plane, allocated on the first frame to that plane's buffer capacity and
     * overwritten on later frames.
     */
    private final byte[][] yuvBytes = new byte[3][];
    /**
     * Rebuilt for each frame so it uses that frame's strides; it is run only when getRgbBytes is
     * called.
     */
    private Runnable imageConverter;
    private Runnable postInferenceCallback;
    /**
     * Sized once to previewWidth * previewHeight, e.g. a 640x480 preview gives 307200 ints, and
     * reused for every frame.
     */
    private int[] rgbBytes = null;
    private Integer useFacing = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            // The saved state is not handed to the superclass, so it restores nothing from it.
            super.onCreate(null);
            Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this));
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build());
            // Defaults to the front camera when the extra is absent; chooseCamera compares it with each
            // camera's LENS_FACING.
            useFacing = getIntent().getIntExtra("use_facing", CameraMetadata.LENS_FACING_FRONT);
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.camera_activity);
            // The fragment is attached only when the permission check passes; otherwise a request
            // is made with Utils.PermissionRequestCode.
            if (!isFragmentInitialized && MyApplication.getInstance().getUtils().checkPermission(this)) {
                setFragment();
            } else {
                MyApplication.getInstance().getUtils().requestPermission(this, Utils.PermissionRequestCode);
            }
        } catch (Exception e) {
            String logString = "Exception in CameraActivity:onCreate " + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("CameraActivity", logString);
        }
    }

    /**
     * Fills rgbBytes in place from the current frame's planes; it needs onImageAvailable to have
     * set imageConverter first.
     */
    protected int[] getRgbBytes() {
        imageConverter.run();
        return rgbBytes;
    }

    @Override
    public void onImageAvailable(final ImageReader reader) {
        if (previewWidth == 0 || previewHeight == 0) {
            return;
        }

        if (rgbBytes == null) {
            rgbBytes = new int[previewWidth * previewHeight];
        }

        try {
            // acquireLatestImage skips older queued frames and returns null when none is ready.
            final Image image = reader.acquireLatestImage();

            if (image == null) {
                return;
            }

            // Closing the skipped image returns its buffer to the reader; keeping it open would
            // use up the reader's images.
            if (isProcessingFrame || !(DetectorActivity.detectorActivity.isReadyForNextImage())) {
                image.close();
                return;
            }

            isProcessingFrame = true;
            final Plane[] planes = image.getPlanes();
            fillBytes(planes, yuvBytes);
            // The lambda below reads yRowStride from this field when it runs, while the UV strides
            // are captured as locals.
            yRowStride = planes[0].getRowStride();
            final int uvRowStride = planes[1].getRowStride();
            final int uvPixelStride = planes[1].getPixelStride();

            imageConverter = () -> ImageUtils.convertYUV420ToARGB8888(yuvBytes[0], yuvBytes[1], yuvBytes[2], previewWidth, previewHeight, yRowStride, uvRowStride, uvPixelStride, rgbBytes);

            // Releases the frame once processing is done so the next one can be taken
            postInferenceCallback = () -> {
                image.close();
                isProcessingFrame = false;
            };

            // The subclass must call readyForNextImage when it is done with the frame, or
            // isProcessingFrame stays true and every later frame is dropped.
            processImage(yuvBytes);
        } catch (Exception e) {
            // Runs the post-inference callback so a failed frame does not leave the pipeline
            // blocked.
            readyForNextImage();
            String logString = "[Exception in CameraActivity:onImageAvailable]" + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("CameraActivity", logString);
        }
    }

    @Override
    public synchronized void onResume() {
        try {
            super.onResume();
            if (handlerThread == null) {
                handlerThread = new HandlerThread("inference");
            }
            // The thread has to be started before getLooper is called below, since the handler is
            // bound to that looper.
            handlerThread.start();
            if (handler == null) {
                handler = new Handler(handlerThread.getLooper());
            }
            isProcessingFrame = false;
        } catch (Exception e) {
            String logString = "Exception in CameraActivity:onResume " + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("CameraActivity", logString);
        }
    }

    @Override
    public synchronized void onPause() {
        try {
            isFragmentInitialized = false;
            if (handlerThread != null) {
                // quitSafely lets tasks already queued finish, and join waits for the thread to
                // end before the fields are cleared, so runInBackground drops posts until the next
                // onResume.
                handlerThread.quitSafely();
                handlerThread.join();
                handlerThread = null;
                handler = null;
            }
            super.onPause();
        } catch (Exception e) {
            String logString = "Exception in CameraActivity:onPause " + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("CameraActivity", logString);
        }
    }

    /**
     * Synchronized like onResume and onPause so handler cannot be cleared while a task is being
     * posted.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * LEGACY is excluded on its own because its constant is numerically greater than FULL's, so
     * the comparison below alone would accept it.
     */
    private boolean isHardwareLevelSupported(CameraCharacteristics c) {
        int deviceLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return false;
        }
        return (CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL <= deviceLevel);
    }

    /**
     * Returns the first camera that has a stream configuration map and whose facing matches
     * useFacing; a camera reporting no facing is accepted, and null is returned when none
     * qualifies or access fails.
     */
    private String chooseCamera() {
        final CameraManager manager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (final String cameraId : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                final Integer internalCameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (this.useFacing != null && internalCameraFacing != null && !internalCameraFacing.equals(this.useFacing)) {
                    continue;
                }
                return cameraId;
            }
        } catch (CameraAccessException e) {
            String logString = "Exception in CameraActivity:chooseCamera " + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("CameraActivity", logString);
        }
        return null;
    }

    protected void setFragment() {
        try {
            final String cameraId = chooseCamera();
            // The callback stores the chosen size before calling the subclass hook, so the hook
            // and onImageAvailable see the new dimensions.
            final CameraConnectionFragment fragment = CameraConnectionFragment.newInstance((size, rotation) -> {
                previewHeight = size.getHeight();
                previewWidth = size.getWidth();
                CameraActivity.this.onPreviewSizeChosen(size, rotation);
            }, this, getLayoutId(), getDesiredPreviewFrameSize());
            fragment.setCamera(cameraId);
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            isFragmentInitialized = true;
        } catch (Exception e) {
            String logString = "Exception in CameraActivity:setFragment " + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("CameraActivity", logString);
        }
    }

    /**
     * Each plane buffer is copied into the array of the same index; get reads array-length bytes,
     * and a shortfall throws, which is caught and logged.
     */
    protected void fillBytes(final Plane[] planes, final byte[][] yuvBytes) {
        try {
            for (int i = 0; i < planes.length; ++i) {
                final ByteBuffer buffer = planes[i].getBuffer();
                if (yuvBytes[i] == null) {
                    yuvBytes[i] = new byte[buffer.capacity()];
                }
                buffer.get(yuvBytes[i]);
            }
        } catch (Exception e) {
            String logString = "Exception in CameraActivity:fillBytes " + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("CameraActivity", logString);
        }
    }

    /**
     * Closes the current frame and clears isProcessingFrame; it does nothing before the first
     * frame has been taken.
     */
    protected void readyForNextImage() {
        if (postInferenceCallback != null) {
            postInferenceCallback.run();
        }
    }

    /**
     * A ROTATION_270 display returns 90 before the configuration is checked; otherwise landscape
     * gives 270 and anything else 0.
     */
    protected int getScreenOrientation() {
        if (this.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
            return 90;
        }
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_UNDEFINED:
                return 0;
            case Configuration.ORIENTATION_LANDSCAPE:
                return 270;
            default:
                return 0;
        }
    }

    protected abstract void processImage(final byte[][] yuvBytes);

    protected abstract Size getDesiredPreviewFrameSize();

    protected abstract void onPreviewSizeChosen(final Size size, final int rotation);

    protected abstract int getLayoutId();
}
