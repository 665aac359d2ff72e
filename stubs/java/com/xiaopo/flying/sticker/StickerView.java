// Stand-in for the sticker view library (the app's variant): draws its stickers by their matrices, selects
// one on touch, moves it with one finger, scales and rotates it with two fingers or its corner handle, and
// tells the listener.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends FrameLayout {
    private static final int NONE = 0, DRAG = 1, ZOOM_WITH_TWO_FINGER = 2, ZOOM_WITH_HANDLE = 3;

    public List<Sticker> stickers = new ArrayList<>();
    private Sticker handlingSticker;
    private OnStickerOperationListener onStickerOperationListener;
    private boolean locked;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final int touchSlop;
    private final Matrix downMatrix = new Matrix();
    private final Matrix moveMatrix = new Matrix();
    private int mode = NONE;
    private float downX, downY, midX, midY, oldDistance, oldRotation;
    private boolean moved;
    private long lastClickTime = -1;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(Color.WHITE);
        borderPaint.setAlpha(160);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.DKGRAY);
    }

    public interface OnStickerOperationListener {
        void onStickerAdded(@NonNull Sticker sticker);

        void onStickerClicked(@NonNull Sticker sticker);

        void onStickerDeleted(@NonNull Sticker sticker);

        void onStickerDragFinished(@NonNull Sticker sticker);

        void onStickerTouchedDown(@NonNull Sticker sticker);

        void onStickerZoomFinished(@NonNull Sticker sticker);

        /**
         * This view never calls onStickerFlipped: nothing in its touch handling flips a sticker.
         */
        void onStickerFlipped(@NonNull Sticker sticker);

        void onStickerDoubleTapped(@NonNull Sticker sticker);
    }

    public void setOnStickerOperationListener(OnStickerOperationListener listener) {
        onStickerOperationListener = listener;
    }

    /** A locked view only draws: touches pass through and no sticker shows as selected. */
    public void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    /** Adds the sticker at the centre, scaled to half the view's smaller side, and selects it. */
    public void addSticker(Sticker sticker) {
        float scale = Math.min(getWidth() / 2f / sticker.getWidth(), getHeight() / 2f / sticker.getHeight());
        Matrix matrix = new Matrix();
        matrix.postTranslate((getWidth() - sticker.getWidth()) / 2f, (getHeight() - sticker.getHeight()) / 2f);
        if (scale > 0) matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        sticker.setMatrix(matrix);
        stickers.add(sticker);
        handlingSticker = sticker;
        if (onStickerOperationListener != null) onStickerOperationListener.onStickerAdded(sticker);
        invalidate();
    }

    /** Replaces the stickers with the given ones, as they are placed. */
    public void setStickers(List<Sticker> stickers) {
        this.stickers.clear();
        this.stickers.addAll(stickers);
        handlingSticker = null;
        invalidate();
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void refresh() {
        invalidate();
    }

    public boolean remove(Sticker sticker) {
        if (!stickers.remove(sticker)) return false;
        if (handlingSticker == sticker) handlingSticker = null;
        if (onStickerOperationListener != null) onStickerOperationListener.onStickerDeleted(sticker);
        invalidate();
        return true;
    }

    public void removeAllStickers() {
        stickers.clear();
        handlingSticker = null;
        invalidate();
    }

    /** Moves the sticker at oldPosition to newPosition in the drawing order (the last is on top). */
    public void sendToLayer(int oldPosition, int newPosition) {
        if (oldPosition < 0 || oldPosition >= stickers.size() || newPosition < 0 || newPosition >= stickers.size()) return;
        stickers.add(newPosition, stickers.remove(oldPosition));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Sticker sticker : stickers) {
            if (sticker.show) sticker.draw(canvas);
        }
        if (locked || handlingSticker == null || !handlingSticker.show || !stickers.contains(handlingSticker)) return;
        float[] c = handlingSticker.getMappedCorners();
        for (int i = 0; i < 8; i += 2) {
            canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], borderPaint);
        }
        // Only one scale-and-rotate handle is drawn here; the library's view also draws delete and
        // flip icons on the selected sticker, which raise onStickerDeleted and onStickerFlipped.
        canvas.drawCircle(c[4], c[5], handleRadius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                if (onHandle(x, y)) {
                    mode = ZOOM_WITH_HANDLE;
                    float[] c = handlingSticker.getMappedCorners();
                    midX = (c[0] + c[4]) / 2;
                    midY = (c[1] + c[5]) / 2;
                    oldDistance = distance(midX, midY, x, y);
                    oldRotation = rotation(midX, midY, x, y);
                } else {
                    handlingSticker = findStickerAt(x, y);
                    mode = handlingSticker != null ? DRAG : NONE;
                }
                invalidate();
                if (handlingSticker == null) return false;
                downMatrix.set(handlingSticker.getMatrix());
                if (onStickerOperationListener != null) onStickerOperationListener.onStickerTouchedDown(handlingSticker);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (handlingSticker != null && event.getPointerCount() == 2) {
                    mode = ZOOM_WITH_TWO_FINGER;
                    midX = (event.getX(0) + event.getX(1)) / 2;
                    midY = (event.getY(0) + event.getY(1)) / 2;
                    oldDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    oldRotation = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    downMatrix.set(handlingSticker.getMatrix());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (handlingSticker == null || mode == NONE) return true;
                moveMatrix.set(downMatrix);
                if (mode == DRAG) {
                    if (distance(downX, downY, x, y) > touchSlop) moved = true;
                    moveMatrix.postTranslate(x - downX, y - downY);
                } else {
                    boolean twoFingers = mode == ZOOM_WITH_TWO_FINGER && event.getPointerCount() >= 2;
                    if (mode == ZOOM_WITH_TWO_FINGER && !twoFingers) return true;
                    float newDistance = twoFingers ? distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) : distance(midX, midY, x, y);
                    float newRotation = twoFingers ? rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) : rotation(midX, midY, x, y);
                    if (oldDistance > 0) moveMatrix.postScale(newDistance / oldDistance, newDistance / oldDistance, midX, midY);
                    moveMatrix.postRotate(newRotation - oldRotation, midX, midY);
                }
                handlingSticker.setMatrix(moveMatrix);
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM_WITH_TWO_FINGER && handlingSticker != null && onStickerOperationListener != null) {
                    onStickerOperationListener.onStickerZoomFinished(handlingSticker);
                }
                mode = NONE;
                return true;
            case MotionEvent.ACTION_UP:
                if (handlingSticker != null && onStickerOperationListener != null) {
                    if (mode == ZOOM_WITH_HANDLE) {
                        onStickerOperationListener.onStickerZoomFinished(handlingSticker);
                    } else if (mode == DRAG && moved) {
                        onStickerOperationListener.onStickerDragFinished(handlingSticker);
                    } else if (mode == DRAG) {
                        onStickerOperationListener.onStickerClicked(handlingSticker);
                        boolean doubleTap = lastClickTime >= 0 && event.getEventTime() - lastClickTime < ViewConfiguration.getDoubleTapTimeout();
                        if (doubleTap) onStickerOperationListener.onStickerDoubleTapped(handlingSticker);
                        lastClickTime = doubleTap ? -1 : event.getEventTime();
                    }
                }
                mode = NONE;
                return true;
            default:
                return true;
        }
    }

    private Sticker findStickerAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            if (sticker.show && sticker.contains(x, y)) return sticker;
        }
        return null;
    }

    private boolean onHandle(float x, float y) {
        if (handlingSticker == null || !handlingSticker.show || !stickers.contains(handlingSticker)) return false;
        float[] c = handlingSticker.getMappedCorners();
        return distance(c[4], c[5], x, y) <= handleRadius * 1.5f;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private static float rotation(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }
}
