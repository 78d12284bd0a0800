/*
 * Stand-in for the unserved library TriangleLabelView (jp.shts.android.library), written for this
 * app from its callers: only the members the app calls. It draws a triangle in the top-left corner
 * of the view with the primary text (e.g. a rank or episode number) inside it.
 */
package jp.shts.android.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class TriangleLabelView extends View {

    private static final int TRIANGLE_COLOR = 0xFFE53935;

    private String primaryText = "";
    private final Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path trianglePath = new Path();

    public TriangleLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trianglePaint.setColor(TRIANGLE_COLOR);
        trianglePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setPrimaryText(String text) {
        primaryText = text != null ? text : "";
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int side = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics()));
        setMeasuredDimension(resolveSize(side, widthMeasureSpec), resolveSize(side, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        trianglePath.reset();
        trianglePath.moveTo(0, 0);
        trianglePath.lineTo(w, 0);
        trianglePath.lineTo(0, h);
        trianglePath.close();
        canvas.drawPath(trianglePath, trianglePaint);

        // The text sits on the triangle's middle line, turned along its long side.
        canvas.save();
        canvas.rotate(-45, w / 2f, h / 2f);
        float baseline = h / 2f - h / 4f + (textPaint.getTextSize() / 2f);
        canvas.drawText(primaryText, w / 2f, baseline, textPaint);
        canvas.restore();
    }
}
