/*
 * Animates a view turning about the Y axis while it scales, running forward or backward between
 * two angles. The constructor only stores raw values. initialize records the sizes, creates the
 * Camera and resolves the pivot, so it must run before any frame. Each frame, applyTransformation
 * interpolates the angle, takes the rotation from the Camera and appends a scale about the
 * resolved pivot. mReverse is read afresh on every frame.
 */
package com.milevia.xw.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 绕 Y 轴旋转的 3D 动画，同时带缩放
 */
public class Rotate3DAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private Camera mCamera;
    private float mPivotX;
    private float mPivotY;
    /**
     * Raw pivot as given to the constructor or resetPivot. mPivotX/mPivotY hold it resolved
     * against the sizes, which stay 0 until initialize.
     */
    private float mPivotXValue;
    private float mPivotYValue;

    private boolean mReverse;
    private float mScaleX;
    private float mScaleY;

    public Rotate3DAnimation(float fromDegrees, float toDegrees
            , float centerX
            , float centerY
            , float scaleX
            , float scaleY
            , boolean reverse) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mPivotXValue = centerX;
        mPivotYValue = centerY;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mReverse = reverse;
    }

    private int mWidth;
    private int mHeight;
    private int mParentWidth;
    private int mParentHeight;


    public void resetPivot(float centerX, float centerY) {
        mPivotXValue = centerX;
        mPivotYValue = centerY;
        mPivotX = resolvePivotX(mPivotXValue);
        mPivotY = resolvePivoY(mPivotYValue);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mWidth = width;
        mHeight = height;
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;

        mCamera = new Camera();
        mPivotX = resolvePivotX(mPivotXValue);
        mPivotY = resolvePivoY(mPivotYValue);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With reverse on, the angle runs from mToDegrees back to mFromDegrees; e.g. 0 to 90
        // reversed gives 90 at time 0 and 45 at time 0.5.
        final float fromDegrees = mReverse ? mToDegrees : mFromDegrees;
        final float toDegrees = mReverse ? mFromDegrees : mToDegrees;

        final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        final Matrix matrix = t.getMatrix();

        Camera camera = mCamera;
        // save and restore return the shared Camera to its prior state, so each frame's rotation
        // starts fresh instead of building on the last.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // The factor moves linearly from 1 to the target scale, or from the target back to 1 when
        // reversed: scaleX 2 gives 1.5 at time 0.5 either way, but 1 forward and 2 reversed at
        // time 0.
        if (mReverse) {
            float revA = 1 - interpolatedTime;
            matrix.postScale(1 + (mScaleX - 1) * revA, 1 + (mScaleY - 1) * revA, mPivotX - mPivotXValue, mPivotY - mPivotYValue);
        } else {
            matrix.postScale(1 + (mScaleX - 1) * interpolatedTime, 1 + (mScaleY - 1) * interpolatedTime, mPivotX - mPivotXValue, mPivotY - mPivotYValue);
        }
    }

    private float resolvePivotX(float pivot) {
        int base = (mParentWidth - mWidth);
        // Example: pivot 100, parent 1000, view 500 gives 100 * 1000 / 500 = 200. The scale in
        // applyTransformation then centres on 200 - 100 = 100. A view as wide as its parent (base
        // 0) gives the pivot itself, so the scale centres on the view's own edge, 0.
        return base == 0 ? pivot : pivot * mParentWidth / base;
    }

    private float resolvePivoY(float pivot) {
        int base = (mParentHeight - mHeight);
        return base == 0 ? pivot : pivot * mParentHeight / base;
    }

    public void reverse() {
        mReverse = !mReverse;
    }

    public boolean isReverse() {
        return mReverse;
    }
}
