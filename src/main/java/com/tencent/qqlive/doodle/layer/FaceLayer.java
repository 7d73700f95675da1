/*
 * A TextLayer built with its boolean option set to true and a default z-index of 30, above the
 * LineLayer default of 5.
 */
package com.tencent.qqlive.doodle.layer;

import android.graphics.Matrix;

import com.tencent.qqlive.doodle.ui.MasterDoodleActivity;

/**
 * 对表情的支持
 */


public class FaceLayer extends TextLayer {

    public FaceLayer(MasterDoodleActivity context, Matrix matrix) {
        this(context, matrix, 30);
    }

    public FaceLayer(MasterDoodleActivity context, Matrix matrix, int zIndex) {
        super(context, matrix, zIndex, true);
    }
}
