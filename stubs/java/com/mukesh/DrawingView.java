/*
 * Stand-in for the DrawingView library (com.mukesh), which no registry serves here. Only what the
 * app calls: a view that draws the finger's strokes with the pen (a stylus's eraser end draws with
 * the eraser, which paints in the background colour) and saves what was drawn, on its background,
 * as an image file.
 */
package com.mukesh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    /**
     * One finger stroke: its path, the paint it was drawn with, and whether it erases.
     */
    private static class Stroke {
        final Path path;
        final Paint paint;
        final boolean eraser;

        Stroke(Path path, Paint paint, boolean eraser) {
            this.path = path;
            this.paint = paint;
            this.eraser = eraser;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private Paint penPaint;
    private Paint eraserPaint;
    private int backgroundColor = Color.TRANSPARENT;
    private Stroke current;
    private float lastX;
    private float lastY;

    public DrawingView(Context context) {
        super(context);
        initializePen();
        initializeEraser();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializePen();
        initializeEraser();
    }

    public void initializePen() {
        penPaint = strokePaint(Color.BLACK, 10);
    }

    public void initializeEraser() {
        eraserPaint = strokePaint(Color.WHITE, 30);
    }

    public void setPenSize(float size) {
        penPaint.setStrokeWidth(size);
    }

    public void setEraserSize(float size) {
        eraserPaint.setStrokeWidth(size);
    }

    public void setPenColor(int color) {
        penPaint.setColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    /**
     * Writes the drawing on its background to folder + name + the format's extension (".png" for
     * PNG). Returns false when the view has no size yet or the file cannot be written.
     */
    public boolean saveImage(String folder, String name, Bitmap.CompressFormat format, int quality) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        drawStrokes(canvas);

        String extension = ".png";
        if (format == Bitmap.CompressFormat.JPEG) {
            extension = ".jpg";
        } else if (format != Bitmap.CompressFormat.PNG) {
            extension = ".webp";
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        boolean compressed = bitmap.compress(format, quality, image);
        bitmap.recycle();
        if (!compressed) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder + name + extension))) {
            image.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(x, y);
                boolean erasing = event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER;
                current = new Stroke(path, new Paint(erasing ? eraserPaint : penPaint), erasing);
                strokes.add(current);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (current == null) {
                    return false;
                }
                current.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (current == null) {
                    return false;
                }
                current.path.lineTo(x, y);
                current = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke stroke : strokes) {
            if (stroke.eraser) {
                stroke.paint.setColor(backgroundColor);
            }
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    private Paint strokePaint(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        return paint;
    }
}
