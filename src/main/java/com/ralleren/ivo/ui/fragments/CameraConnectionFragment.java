/*
 * Call newInstance and then setCamera before the fragment resumes. onResume starts a background
 * thread and opens the camera once the texture has a surface; onOpened then builds the capture
 * session, and onConfigured starts a repeating request that feeds both the texture and the
 * ImageReader. onPause closes the session, device and reader, then stops the thread. Camera
 * callbacks and the image listener run on that thread, while openCamera and closeCamera run on the
 * main thread, so cameraDevice is shared between them. Exceptions while opening and setting up the
 * session are logged through Utils.writeLogFile, not rethrown.
 */
package com.ralleren.ivo.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.ralleren.ivo.MyApplication;
import com.ralleren.ivo.ui.customview.AutoFitTextureView;

import ralleren.ivo.R;

import java.util.Arrays;

/**
 * Opens a camera2 device, shows its preview on the layout's texture and sends its YUV_420_888
 * frames to the image listener. The preview size is reported through the callback before the
 * first frame.
 */
public class CameraConnectionFragment extends Fragment {

    /**
     * Told the chosen preview size and the camera's sensor orientation, before frames flow.
     */
    public interface ConnectionCallback {
        /**
         * cameraRotation is the sensor orientation: the clockwise angle (0, 90, 180 or 270) by
         * which sensor images must turn to stand upright in the device's natural orientation. It
         * is called on the main thread from openCamera.
         */
        void onPreviewSizeChosen(Size size, int cameraRotation);
    }

    // Sizes smaller than this on either side are never chosen while a larger one fits.
    private static final int MINIMUM_PREVIEW_SIZE = 320;

    /**
     * Set only by newInstance. inputSize is the frame size the caller wants, and chooseOptimalSize
     * matches it against the sizes the camera offers.
     */
    private ConnectionCallback cameraConnectionCallback;
    private ImageReader.OnImageAvailableListener imageListener;
    private int layout;
    private Size inputSize;
    private String cameraId;

    private AutoFitTextureView textureView;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader previewReader;
    private Size previewSize;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /**
     * setCamera must follow before onResume: openCamera reads cameraId, and a null id makes
     * getCameraCharacteristics throw, which is only logged.
     */
    public static CameraConnectionFragment newInstance(final ConnectionCallback callback,
                                                       final ImageReader.OnImageAvailableListener imageListener,
                                                       final int layout, final Size inputSize) {
        final CameraConnectionFragment fragment = new CameraConnectionFragment();
        fragment.cameraConnectionCallback = callback;
        fragment.imageListener = imageListener;
        fragment.layout = layout;
        fragment.inputSize = inputSize;
        return fragment;
    }

    public void setCamera(final String cameraId) {
        this.cameraId = cameraId;
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture texture, final int width, final int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture texture, final int width, final int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture texture) {
        }
    };

    /**
     * These run on backgroundHandler's thread, the handler that openCamera passes to the camera
     * manager.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(final CameraDevice camera) {
            // The device is stored first because createCameraPreviewSession reads it from the
            // field.
            cameraDevice = camera;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(final CameraDevice camera) {
            // onConfigured checks this cleared field to drop a session that finishes after the
            // camera went away.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(final CameraDevice camera, final int error) {
            camera.close();
            cameraDevice = null;
            MyApplication.getInstance().getUtils().writeLogFile("CameraConnectionFragment", "Camera error " + error);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The inflated layout must contain an AutoFitTextureView with id texture, which onResume
        // reads.
        textureView = view.findViewById(R.id.texture);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread starts first because openCamera hands backgroundHandler to the camera.
        startBackgroundThread();
        // The camera opens once the texture has its surface.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // The camera is closed before the thread stops, so closing the session, device and reader
        // finishes while the thread their callbacks use still runs.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    /**
     * The exact size if offered, else the smallest whose both sides reach the desired size's
     * shorter side (at least MINIMUM_PREVIEW_SIZE), else the largest offered.
     */
    private static Size chooseOptimalSize(final Size[] choices, final int width, final int height) {
        // Example: a desired size of 600x400 gives minSize 400. Among 1280x720, 640x480 and
        // 352x288, the last fails (288 < 400) and 640x480 has the smaller area, so it is returned.
        // A desired size of 200x150 still gives minSize 320.
        final int minSize = Math.max(Math.min(width, height), MINIMUM_PREVIEW_SIZE);
        Size bigEnough = null;
        // choices must not be empty; an empty array makes this index throw, which openCamera
        // catches and logs.
        Size largest = choices[0];
        for (final Size option : choices) {
            if (option.getWidth() == width && option.getHeight() == height) {
                return option;
            }
            final long area = (long) option.getWidth() * option.getHeight();
            if (option.getWidth() >= minSize && option.getHeight() >= minSize
                    && (bigEnough == null || area < (long) bigEnough.getWidth() * bigEnough.getHeight())) {
                bigEnough = option;
            }
            if (area > (long) largest.getWidth() * largest.getHeight()) {
                largest = option;
            }
        }
        // When no size reaches minSize on both sides, the largest size offered is the nearest fit.
        return bigEnough != null ? bigEnough : largest;
    }

    private void openCamera() {
        try {
            final CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            final Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // These are the sizes the camera can stream to a SurfaceTexture; the chosen one also
            // sizes the ImageReader later.
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), inputSize.getWidth(), inputSize.getHeight());
            // In landscape the view keeps the preview's width:height. In portrait the sides swap,
            // so a 640x480 preview gets the ratio 480:640 to match the upright screen.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            } else {
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }
            // Called before the camera is asked to open, so it has returned before any frame can
            // reach the image listener.
            cameraConnectionCallback.onPreviewSizeChosen(previewSize, sensorOrientation);
            // Opening is asynchronous; the result comes to stateCallback on backgroundHandler.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (Exception e) {
            // Any failure, including the SecurityException thrown without camera permission,
            // leaves the camera closed and is only logged.
            String logString = "Exception in CameraConnectionFragment:openCamera " + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("CameraConnectionFragment", logString);
        }
    }

    /**
     * One session for the preview surface and the frame reader, with a repeating request to both.
     */
    private void createCameraPreviewSession() {
        try {
            final SurfaceTexture texture = textureView.getSurfaceTexture();
            // The preview buffer is sized to previewSize so that the texture stream and the reader
            // share one size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface surface = new Surface(texture);

            // The reader takes YUV frames at previewSize and has two slots. The listener must
            // close each Image it acquires, since no more can be acquired while both are held.
            previewReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            previewReader.setOnImageAvailableListener(imageListener, backgroundHandler);

            // Both surfaces are targets, so each repeating capture feeds the preview and the
            // reader alike.
            final CaptureRequest.Builder previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.addTarget(previewReader.getSurface());

            // The session must list every surface the request targets, or the request is rejected
            // when it is set.
            cameraDevice.createCaptureSession(Arrays.asList(surface, previewReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(final CameraCaptureSession session) {
                            // The camera may have been closed while the session was being set up.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                // Continuous-picture autofocus is set on the builder only once the
                                // session exists. The request then repeats until the session
                                // closes.
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                            } catch (Exception e) {
                                String logString = "Exception in CameraConnectionFragment:onConfigured " + e.getLocalizedMessage();
                                MyApplication.getInstance().getUtils().writeLogFile("CameraConnectionFragment", logString);
                            }
                        }

                        @Override
                        public void onConfigureFailed(final CameraCaptureSession session) {
                            // With no session, no request repeats and no frames arrive; only the
                            // log records the failure.
                            MyApplication.getInstance().getUtils().writeLogFile("CameraConnectionFragment", "Camera session configuration failed");
                        }
                    }, backgroundHandler);
        } catch (Exception e) {
            String logString = "Exception in CameraConnectionFragment:createCameraPreviewSession " + e.getLocalizedMessage();
            MyApplication.getInstance().getUtils().writeLogFile("CameraConnectionFragment", logString);
        }
    }

    private void closeCamera() {
        // The session closes first, then the device, then the reader, so nothing is still
        // capturing into the reader's surface when it closes.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewReader != null) {
            previewReader.close();
            previewReader = null;
        }
    }

    private void startBackgroundThread() {
        // One thread serves the camera callbacks and the image listener, so a slow listener also
        // delays camera state changes.
        backgroundThread = new HandlerThread("ImageListener");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages already queued run, then join waits for the thread to end.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            MyApplication.getInstance().getUtils().writeLogFile("CameraConnectionFragment", "Interrupted stopping the camera thread");
        }
        backgroundThread = null;
        backgroundHandler = null;
    }
}
