/*
 * Stand-in for the SmartCropper library (me.pqpo.smartcropperlib), which no registry serves here:
 * the view that shows a picture with four crop points over it. Without the native edge detector
 * nothing is detected, so the points start at the picture's corners; a finger drags the nearest
 * point, and crop() returns the part of the picture inside the points' bounding box.
 */
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class CropImageView extends AppCompatImageView {
    private Bitmap bitmap;
    /**
     * Crop points in the bitmap's pixels: top left, top right, bottom right, bottom left.
     */
    private final PointF[] points = new PointF[4];
    private int dragged = -1;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        linePaint.setColor(Color.rgb(0x00, 0xFF, 0xFF));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2));
        pointPaint.setColor(Color.rgb(0x00, 0xFF, 0xFF));
        pointPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Shows the bitmap with its crop points at its corners (nothing is detected).
     */
    public void setImageToCrop(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        if (bitmap != null) {
            int right = bitmap.getWidth();
            int bottom = bitmap.getHeight();
            points[0] = new PointF(0, 0);
            points[1] = new PointF(right, 0);
            points[2] = new PointF(right, bottom);
            points[3] = new PointF(0, bottom);
        }
        invalidate();
    }

    /**
     * The part of the bitmap inside the bounding box of the crop points, or null when no bitmap
     * was given.
     */
    public Bitmap crop() {
        if (bitmap == null) {
            return null;
        }
        float left = bitmap.getWidth();
        float top = bitmap.getHeight();
        float right = 0;
        float bottom = 0;
        for (PointF point : points) {
            left = Math.min(left, point.x);
            top = Math.min(top, point.y);
            right = Math.max(right, point.x);
            bottom = Math.max(bottom, point.y);
        }
        int x = clamp(Math.round(left), 0, bitmap.getWidth() - 1);
        int y = clamp(Math.round(top), 0, bitmap.getHeight() - 1);
        int width = clamp(Math.round(right) - x, 1, bitmap.getWidth() - x);
        int height = clamp(Math.round(bottom) - y, 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        float[] view = toView();
        Path path = new Path();
        path.moveTo(view[0], view[1]);
        for (int i = 1; i < 4; i++) {
            path.lineTo(view[i * 2], view[i * 2 + 1]);
        }
        path.close();
        canvas.drawPath(path, linePaint);
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(view[i * 2], view[i * 2 + 1], dp(8), pointPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = nearestPoint(event.getX(), event.getY());
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged < 0) {
                    return false;
                }
                float[] image = toImage(event.getX(), event.getY());
                points[dragged].set(clamp(image[0], 0, bitmap.getWidth()), clamp(image[1], 0, bitmap.getHeight()));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                return true;
            default:
                return false;
        }
    }

    /**
     * The crop point within touch reach (24 dp) of the view position, or -1.
     */
    private int nearestPoint(float x, float y) {
        float[] view = toView();
        int nearest = -1;
        float best = dp(24) * dp(24);
        for (int i = 0; i < 4; i++) {
            float dx = view[i * 2] - x;
            float dy = view[i * 2 + 1] - y;
            float distance = dx * dx + dy * dy;
            if (distance <= best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * The crop points in view coordinates, as x0, y0, x1, y1, ...
     */
    private float[] toView() {
        float[] coords = new float[8];
        for (int i = 0; i < 4; i++) {
            coords[i * 2] = points[i].x;
            coords[i * 2 + 1] = points[i].y;
        }
        getImageMatrix().mapPoints(coords);
        for (int i = 0; i < 8; i += 2) {
            coords[i] += getPaddingLeft();
            coords[i + 1] += getPaddingTop();
        }
        return coords;
    }

    private float[] toImage(float x, float y) {
        float[] coords = {x - getPaddingLeft(), y - getPaddingTop()};
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(coords);
        return coords;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
