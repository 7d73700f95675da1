/*
 * Holds decode and post-processing settings for a bitmap (target size, config, format, crop mode,
 * rotation, round corners and a list of Transformation objects) plus predicates that tell which
 * processing steps apply. It only stores and tests these values; nothing here decodes or draws.
 */
package com.tencent.qqlive.doodle.util;

import android.graphics.Bitmap;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;

public class DecodeOption {
    public static final int ROUND = -1;
    
    public int width = 0;
    public int height = 0;
    public Bitmap.Config config;
    public Bitmap.CompressFormat compressFormat;
    public boolean centerCrop = false;
    public boolean centerInside = false;
    public float rotationDegrees;
    public float rotationPivotX;
    public float rotationPivotY;
    public boolean hasRotationPivot = false;
    public List<Transformation> transformations;
    public boolean isRoundCorner=false;
    public int roundPx=ROUND;

    public DecodeOption() {
    }
    
    public void addTransformation(Transformation transformation) {
        // The list is created on the first add, so hasCustomTransformations stays false until
        // then.
        if (transformations == null) {
            transformations = new ArrayList<Transformation>();
        }
        transformations.add(transformation);
    }
    
    public boolean hasSize() {
        // Only width is tested, so a height set on its own does not count as a size.
        return width != 0;
    }
    
    /**
     * 是否需要变换
     */
    public boolean needsTransformation() {
        return (needsMatrixTransform()||needsRoundCorner() || hasCustomTransformations());
    }
    
    /**
     * 是否需要矩阵变换
     */
    public boolean needsMatrixTransform(){
        // A nonzero width or any rotation triggers this; height, crop and pivot settings alone do
        // not.
        return width != 0 || rotationDegrees != 0;
    }
    
    /**
     * 是否需要圆角
     */
    public boolean needsRoundCorner(){
        return isRoundCorner;
    }
    
    public boolean hasCustomTransformations() {
        return transformations != null;
    }
}
