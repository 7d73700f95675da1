/*
 * Shows a background bitmap beneath other layers. render draws it through the global matrix for
 * the screen. save draws it unscaled at the origin for output.
 */
package com.tencent.qqlive.doodle.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.tencent.qqlive.doodle.base.DoodleBaseLayer;
import com.tencent.qqlive.doodle.ui.MasterDoodleActivity;

public class BottomPicLayer extends DoodleBaseLayer {

    private Bitmap stamp;

    public BottomPicLayer(MasterDoodleActivity context, Matrix matrix) {
        // The default z-index of -10 is below the LineLayer default of 5 and the FaceLayer default
        // of 30.
        super(context, matrix, -10);
    }

    public BottomPicLayer(MasterDoodleActivity context, Matrix matrix, int zIndex) {
        super(context, matrix, zIndex);
    }

    @Override
    public void render(Canvas canvas) {
        if (stamp != null) {
            canvas.drawBitmap(stamp, globalMatrix, drawPaint);
        }
    }

    public void setStamp(Bitmap bitmap) {
        stamp = bitmap;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
    }

    @Override
    public void save(Canvas canvas) {
        if (canvas != null && stamp != null) {
            canvas.drawBitmap(stamp, 0, 0, drawPaint);
        }
    }
}
