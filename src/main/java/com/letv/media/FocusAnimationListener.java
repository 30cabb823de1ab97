/*
 * Positions and shows the tap-to-focus marker when CameraController's focus animation starts, and
 * hides it when the animation ends. It reads the controller's focusView and previewView fields
 * directly, so both must be set before a tap starts an animation.
 */
package com.letv.media;

import android.animation.Animator;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 焦点聚焦的框的动画监听
 */
final class FocusAnimationListener implements Animator.AnimatorListener {
    final CameraController controller;
    final float startX;
    final float startY;

    FocusAnimationListener(CameraController controller, float startX, float startY) {
        this.controller = controller;
        this.startX = startX;
        this.startY = startY;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) controller.focusView
                .getLayoutParams();
        // Centers the marker on the touch point. The cast expects RelativeLayout params with a
        // fixed width and height; wrap or match values would break the centering math.
        layoutParams.leftMargin = (int) (startX - layoutParams.width / 2);
        layoutParams.topMargin = (int) (startY - layoutParams.height / 2);
        // Keeps the marker inside the preview view. Example: a 100-pixel marker touched at x=10
        // gives leftMargin -40, which is clamped to 0.
        if (layoutParams.leftMargin > controller.previewView.getWidth()
                - layoutParams.width) {
            layoutParams.leftMargin = controller.previewView.getWidth()
                    - layoutParams.width;
        }
        if (layoutParams.leftMargin < 0) {
            layoutParams.leftMargin = 0;
        }

        if (layoutParams.topMargin > controller.previewView.getHeight()
                - layoutParams.height) {
            layoutParams.topMargin = controller.previewView.getHeight()
                    - layoutParams.height;
        }
        if (layoutParams.topMargin < 0) {
            layoutParams.topMargin = 0;
        }
        controller.focusView.setLayoutParams(layoutParams);
        controller.focusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        controller.focusView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
