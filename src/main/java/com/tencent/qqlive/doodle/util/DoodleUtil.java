/*
 * Geometry helpers for multi-touch doodle editing, plus ordering of layers by z-index. sortLayers
 * orders a list ascending by getZIndex so the last element holds the highest value, which
 * swapBiggestZIndex reads when bringing a layer to the top. spacing and computeDegree measure the
 * distance and angle either between two pointers or between the first pointer and a given point.
 */
package com.tencent.qqlive.doodle.util;

import android.graphics.Point;
import android.view.MotionEvent;

import com.tencent.qqlive.doodle.base.DoodleBaseLayer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DoodleUtil {

    public static final Comparator<DoodleBaseLayer> myComparator = new Comparator<DoodleBaseLayer>() {
        public int compare(DoodleBaseLayer item1, DoodleBaseLayer item2) {
            return item1.getZIndex() - item2.getZIndex();
        }
    };

    public static void sortLayers(List<DoodleBaseLayer> layers) {
        Collections.sort(layers, myComparator);
    }

    public static void swapBiggestZIndex(DoodleBaseLayer layer, List<DoodleBaseLayer> layers) {
        // Takes the last element as the top layer, so the list must already be sorted; an empty
        // list throws IndexOutOfBoundsException.
        DoodleBaseLayer maxZ = layers.get(layers.size() - 1);
        if ( layer != maxZ ) {
            int maxIndex = maxZ.getZIndex();
            // The two layers trade z values and layer moves to the end: with z 1, 2, 3 and layer
            // at 1, layer ends last with 3 and the former top takes 1.
            maxZ.setZIndex(layer.getZIndex());
            layer.setZIndex(maxIndex);
            layers.remove(layer);
            layers.add(layer);
        }
    }
    
    /**
     * @return 两指间距；不足两指时返回1，避免除以0的情况
     */
    public static float spacing(MotionEvent event) {
        float result = 1;
        if (event.getPointerCount() > 1) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            result = (float) Math.sqrt(x * x + y * y);
        }
        return result;
    }
    
    public static float spacing(MotionEvent event, Point point) {
        float x = event.getX(0) - point.x;
        float y = event.getY(0) - point.y;
        float result = (float) Math.sqrt(x * x + y * y);
        return result;
    }
    
    public static float spacing(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        float result = (float) Math.sqrt(x * x + y * y);
        return result;
    }
    
    public static float computeDegree(MotionEvent event) {
        float k1 = 0f, k2 = 0f;
        double radians;
        float degrees = 0f;
        float cosA;
        float result = 0f;
        if (event.getPointerCount() > 1) {
            k1 = event.getY(1) - event.getY(0);
            k2 = event.getX(1) - event.getX(0);
            // acos gives 0 to 180 from the x-axis; the quadrant test below maps dy > 0 to 360 -
            // degrees. With pointer 1 at (0,-10) from pointer 0, cos is 0, giving 90; at (0,10) it
            // gives 360 - 90 = 270.
            cosA = k2 / spacing(event);
            radians = Math.acos(cosA);
            degrees = (float) (180.0 * radians / Math.PI);
            // Coincident pointers give spacing 0, so cosA is 0/0, degrees is NaN, and 0 is
            // returned.
            if (!Float.isNaN(degrees)){
                if ( k2 >= 0 && k1 <= 0) {
                    result = degrees;
                } else if (k2 <= 0 && k1 <= 0) {
                    result = degrees;
                } else if (k2 <= 0 && k1 >= 0) {
                    result = 360 - degrees;
                } else if (k2 >= 0 && k1 >= 0) {
                    result = 360 - degrees;
                }
            }
        }
        return result;
    }
    
    public static float computeDegree(MotionEvent event, Point centerPoint) {
        // The vector runs from the pointer to the center: a touch right of the center gives k2 < 0
        // and k1 = 0, so cos is -1 and the result is 180.
        float k1 = centerPoint.y - event.getY(0);
        float k2 = centerPoint.x - event.getX(0);
        double radians;
        float degrees = 0f;
        float cosA;
        float result = 0f;
        // A pointer exactly on the center makes spacing 0 and degrees NaN, so the method returns
        // 0.
        cosA = k2 / spacing(event, centerPoint);
        radians = Math.acos(cosA);
        degrees = (float) (180.0 * radians / Math.PI);
        if (!Float.isNaN(degrees)){
            if ( k2 >= 0 && k1 <= 0) {
                result = degrees;
            } else if (k2 <= 0 && k1 <= 0) {
                result = degrees;
            } else if (k2 <= 0 && k1 >= 0) {
                result = 360 - degrees;
            } else if (k2 >= 0 && k1 >= 0) {
                result = 360 - degrees;
            }
        }
    
    return result;
}
}
