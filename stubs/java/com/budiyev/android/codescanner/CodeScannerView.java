/*
 * Stand-in for the code scanner library (com.budiyev.android.codescanner), which no registry
 * serves here: the view the camera preview is shown in. It holds a SurfaceView and tells its
 * scanner when the preview surface is ready or gone.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private boolean surfaceReady = false;
    private CodeScanner scanner;

    public CodeScannerView(Context context) {
        this(context, null);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                if (scanner != null) {
                    scanner.onSurfaceReady();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                if (scanner != null) {
                    scanner.onSurfaceGone();
                }
            }
        });
    }

    void setScanner(CodeScanner scanner) {
        this.scanner = scanner;
    }

    SurfaceHolder getHolder() {
        return surfaceView.getHolder();
    }

    boolean isSurfaceReady() {
        return surfaceReady;
    }
}
