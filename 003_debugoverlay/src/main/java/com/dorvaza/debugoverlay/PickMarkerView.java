package com.dorvaza.debugoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Full-screen, untouchable layer that marks the picked point of the game view. **/
final class PickMarkerView extends View {
    private static final int ACCENT = 0xffffd166;

    private final View gameView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float size;
    /** The picked point as a fraction of the game view; negative until the first pick. */
    private float pointX = -1f;
    private float pointY = -1f;

    PickMarkerView(Context context, View gameView) {
        super(context);
        this.gameView = gameView;
        float density = getResources().getDisplayMetrics().density;
        size = density * 12f;
        paint.setColor(ACCENT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * 2f);
    }

    void setPoint(float x, float y) {
        pointX = x;
        pointY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pointX < 0f || pointY < 0f) {
            return;
        }
        float x = pointX * gameView.getWidth();
        float y = pointY * gameView.getHeight();
        canvas.drawCircle(x, y, size, paint);
        canvas.drawLine(x - size * 2f, y, x + size * 2f, y, paint);
        canvas.drawLine(x, y - size * 2f, x, y + size * 2f, paint);
    }
}
