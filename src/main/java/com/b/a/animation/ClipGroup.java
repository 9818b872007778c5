/*
 * Draws each non-null child in list order, while a size passed to setSize fixes the clipping area.
 * Scissor edges are computed in absolute coordinates and narrowed recursively against each
 * enclosing ClipGroup, so a nested group cannot reach past its parent's region. Bounds come either
 * from the fixed size or from measuring the children, and they are refreshed before each hit test;
 * invalidating the group also invalidates each child.
 */
package com.b.a.animation;

import com.game.engine.core.Texture;

/**
 * 剪切容器，适用于某个容器内指定某块显示区域，而其他内容不进行显示，
 * 如某个带卷轴的滚动列表
 */
public class ClipGroup extends LayoutContainer {

    // 固定宽高，大于0时作为裁剪区域
    private int fixedWidth = 0;
    private int fixedHeight = 0;

    @Override
    public void draw() {
        if (!isVisible() || children == null) {
            return;
        }

        // 递归绘制图形
        for (int i = 0; i < children.size(); i++) {
            SpriteNode curObj = children.get(i);

            if (curObj == null) {
                continue;
            }

            curObj.draw();
        }
    }

    public void updateSize() {
        // If either fixed dimension is positive, both are copied, so setting only a width leaves
        // the height at 0 rather than measured.
        if (fixedWidth > 0 || fixedHeight > 0) {
            // 锁定宽高
            this.width = fixedWidth;
            this.height = fixedHeight;
        } else {
            int[] size = super.measureChildren();
            this.width = size[0];
            this.height = size[1];
        }
    }

    /**
     * 是否需要裁剪
     */
    public boolean hasClip() {
        boolean result = fixedWidth > 0 || fixedHeight > 0;
        // 检查父容器是否存在剪切区域
        if (!result) {
            // Only ClipGroup parents are consulted, so a plain container between two groups stops
            // the search.
            if (parent instanceof ClipGroup) {
                result = ((ClipGroup) parent).hasClip();
            }
        }

        return result;
    }

    public int[] getScissorRect() {
        // The layout is left, top, width, height, where width is right minus left and height is
        // bottom minus top.
        int[] scissorRect = new int[4];
        int right = getScissorRight();
        int bottom = getScissorBottom();
        scissorRect[0] = getScissorLeft();
        scissorRect[1] = getScissorTop();
        scissorRect[2] = right - scissorRect[0];
        scissorRect[3] = bottom - scissorRect[1];
        return scissorRect;
    }

    public int getScissorLeft() {
        int left = -1;
        if (hasClip()) {
            if (fixedWidth > 0) {
                // Without a fixed width, left stays -1 and is then raised to the parent's left; a
                // child at 50 inside a parent starting at 100 also becomes 100.
                left = getAbsoluteX();
            }

            int parentLeft = -1;
            if (parent instanceof ClipGroup) {
                parentLeft = ((ClipGroup) parent).getScissorLeft();
            }

            if (left < parentLeft) {
                left = parentLeft;
            }
        }
        return left;
    }

    public int getScissorTop() {
        int top = -1;
        if (hasClip()) {
            if (fixedHeight > 0) {
                top = getAbsoluteY();
            }

            int parentTop = -1;
            if (parent instanceof ClipGroup) {
                parentTop = ((ClipGroup) parent).getScissorTop();
            }

            if (top < parentTop) {
                top = parentTop;
            }
        }
        return top;
    }

    public int getScissorRight() {
        int right = -1;
        if (hasClip()) {
            if (fixedWidth > 0) {
                right = getAbsoluteX() + (int) (fixedWidth * getTotalScaleX());
            }

            int parentRight = -1;
            if (parent instanceof ClipGroup) {
                parentRight = ((ClipGroup) parent).getScissorRight();
            }

            // A missing right (-1) takes the parent's value; otherwise it is capped by a positive
            // parent right, e.g. absolute x 10 with width 200 at scale 1.5 gives 310, cut to 250
            // under a parent ending at 250.
            if (right < 0 || (parentRight > 0 && right > parentRight)) {
                right = parentRight;
            }
        }
        return right;
    }

    public int getScissorBottom() {
        int bottom = -1;
        if (hasClip()) {
            if (fixedHeight > 0) {
                bottom = getAbsoluteY() + (int) (fixedHeight * getTotalScaleY());
            }

            int parentBottom = -1;
            if (parent instanceof ClipGroup) {
                parentBottom = ((ClipGroup) parent).getScissorBottom();
            }

            // The vertical rule is the same: -1 falls back to the parent, and a bottom past a
            // positive parent bottom is clamped to it.
            if (bottom < 0 || (parentBottom > 0 && bottom > parentBottom)) {
                bottom = parentBottom;
            }
        }
        return bottom;
    }

    @Override
    public boolean hitTest(int x, int y) {
        // 点击前，同步一次边界范围
        updateSize();
        return super.hitTest(x, y);
    }

    @Override
    public void setSize(int width, int height) {
        // These values both lock updateSize to a fixed size and turn clipping on; passing 0 for
        // both returns to measured sizing.
        fixedWidth = width;
        fixedHeight = height;
        invalidate();
    }

    @Override
    public Texture getFboInfo() {
        return getSpriteInfo().parentFbo;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        if (children != null) {
            // 子节点重新渲染
            for (int i = 0; i < children.size(); i++) {
                children.get(i).invalidate();
            }
        }
    }
}
