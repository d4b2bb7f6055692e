/*
 * Stand-in for the code scanner library (com.budiyev.android.codescanner), which no registry
 * serves here. Only what the app calls: startPreview opens the camera (android.hardware.Camera)
 * and shows its preview in the CodeScannerView; each preview frame is decoded with zxing core and
 * a found code goes to the DecodeCallback on the main thread, after which the preview stops until
 * startPreview is called again. releaseResources stops the preview and frees the camera.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

public class CodeScanner {
    private final Context context;
    private final CodeScannerView scannerView;
    private final MultiFormatReader reader = new MultiFormatReader();
    private DecodeCallback decodeCallback;
    private Camera camera;
    private int cameraId = -1;
    private int frameWidth;
    private int frameHeight;
    private boolean previewWanted = false;
    private boolean previewing = false;

    public CodeScanner(Context context, CodeScannerView scannerView) {
        this.context = context;
        this.scannerView = scannerView;
        scannerView.setScanner(this);
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    /**
     * Opens the back camera (the first one if there is no back camera) unless it is open, and
     * starts its preview once the view's surface is ready. A camera that cannot be opened (no
     * camera, no permission, in use) leaves the scanner idle.
     */
    public void startPreview() {
        if (camera == null) {
            try {
                cameraId = backCameraId();
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                camera = null;
                return;
            }
            setUpCamera();
        }
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                decodeFrame(data);
            }
        });
        previewWanted = true;
        if (scannerView.isSurfaceReady()) {
            onSurfaceReady();
        }
    }

    /**
     * Stops the preview and releases the camera; startPreview opens it again.
     */
    public void releaseResources() {
        previewWanted = false;
        if (camera == null) {
            return;
        }
        camera.setPreviewCallback(null);
        stopCameraPreview();
        camera.release();
        camera = null;
    }

    void onSurfaceReady() {
        if (camera == null || !previewWanted || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(scannerView.getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException | RuntimeException e) {
            previewing = false;
        }
    }

    void onSurfaceGone() {
        stopCameraPreview();
    }

    private void stopCameraPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
        }
        previewing = false;
    }

    /**
     * Decodes one NV21 preview frame, whose size is the camera's preview size. A found code stops
     * the preview and goes to the callback; a frame without a code is dropped.
     */
    private void decodeFrame(byte[] data) {
        if (camera == null || decodeCallback == null || data == null) {
            return;
        }
        if (data.length < frameWidth * frameHeight) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, frameWidth, frameHeight, 0, 0, frameWidth, frameHeight, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        previewWanted = false;
        camera.setPreviewCallback(null);
        stopCameraPreview();
        decodeCallback.onDecoded(result);
    }

    private void setUpCamera() {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        camera.setDisplayOrientation(displayOrientation());
    }

    private int backCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The rotation that shows the back camera's picture upright on the current display.
     */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
