/*
 * Keeps a child list sorted by zIndex and passes update and release on to the children. Adding a
 * child detaches it from any former parent, inserts it by depth and invalidates both sides. Scroll
 * offsets and a measured content extent support layout in subclasses such as ClipGroup.
 */
package com.b.a.animation;

import com.game.engine.core.Engine;
import java.util.ArrayList;
import java.util.List;

/**
 * 布局容器，可放置多个SpriteNode对象，并设置相对布局
 */
public class LayoutContainer extends Sprite {
    /** 加入到容器中的精灵及精灵组 */
    protected List<SpriteNode> children = new ArrayList<>();

    public int scrollY = 0;
    public int scrollX = 0;

    public void addChild(SpriteNode obj) {
        // A child that is already present is ignored, so a repeated add keeps its position and
        // causes no invalidation.
        if (children.contains(obj)) {
            return;
        }

        // 先从原来的父节点中移除
        Sprite oldParent = obj.parent;
        if (oldParent != null && oldParent != this) {
            ((LayoutContainer) oldParent).removeChild(obj);
        }

        boolean needAdd = true;
        // 默认按深度追加
        for (int i = 0; i < children.size(); i++) {
            // 遇到深度比自身大的对象时，插入到该对象之前
            SpriteNode child = children.get(i);
            // Strictly greater keeps insertion stable: with depths 1, 3, 3, 5, a new child of
            // depth 3 goes after both existing 3s and before the 5.
            if (child.zIndex > obj.zIndex) {
                children.add(i, obj);
                needAdd = false;
                break;
            }
        }
        // 自身的deep最大，将数据添加到最后端
        if (needAdd) {
            children.add(obj);
        }
        obj.parent = this;
        obj.invalidate();
        invalidate();
    }

    public void setChildIndex(SpriteNode obj, int index) {
        obj.zIndex = index;
        // Removing and re-adding is what moves the child to the slot that matches its new zIndex.
        removeChild(obj);
        addChild(obj);
    }

    public void removeChild(SpriteNode obj) {
        if (children.contains(obj)) {
            children.remove(obj);
            propagateChange();
            obj.parent = null;
        }
    }

    @Override
    public void update() {
        if (!isVisible()) {
            return;
        }

        // 自身平移、逻辑更新
        super.update();

        // 递归更新子节点
        List<SpriteNode> children = this.children;
        if (children == null) {
            return;
        }

        // Walking from the end means a child that removes itself while updating does not shift the
        // children still to be visited.
        for (int i = children.size() - 1; i >= 0; i--) {
            SpriteNode curObj = this.children.get(i);
            if (curObj == null) {
                continue;
            }

            curObj.update();
        }
    }

    @Override
    public void release() {
        super.release();

        if (children != null) {
            // Relies on each child's release taking it out of this list; the loop ends only when
            // the list is empty.
            while (children.size() > 0) {
                children.get(0).release();
            }
            this.children = null;
        }
    }

    public void setScroll(int x, int y) {
        // 滚动偏移只取非正值，调试模式下保持不变
        if (!Engine.debugMode) {
            // Positive offsets are clamped to 0, e.g. (15, -40) stores 0 and -40.
            this.scrollX = x > 0 ? 0 : x;
            this.scrollY = y > 0 ? 0 : y;
        }

        invalidate();
    }

    /**
     * 获取容器中的子对象个数
     */
    public int getChildCount() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    /**
     * 获取容器内部对象的扩展宽度
     */
    public int[] measureChildren() {
        // 1.宽，2.高
        int[] totalSize = {0, 0};

        // The extent is the largest x plus scaled width and the largest y plus scaled height over
        // the children, starting from 0; x 10, width 100 and scaleX 0.5 give 60.
        if (children != null) {
            int curW, curH = 0;
            int w = 0;
            int h = 0;
            for (int i = 0; i < children.size(); i++) {
                SpriteNode curObj = children.get(i);

                // 形状节点不参与布局，不计算其宽高
                if (curObj instanceof ShapeNode) {
                    continue;
                }

                if (curObj instanceof ClipGroup) {
                    ClipGroup group = (ClipGroup) curObj;
                    // The size is refreshed first, so a nested group reports its current fixed or
                    // measured size.
                    group.updateSize();
                    w = curObj.width;
                    h = curObj.height;
                } else if (curObj instanceof FboGroup) {
                    w = curObj.width;
                    h = curObj.height;
                } else if (curObj instanceof TextLabel) {
                    // 文本换算
                    int[] size = ((TextLabel) curObj).measureSize();
                    w = size[0];
                    h = size[1];
                } else if (curObj instanceof Sprite) {
                    // 纹理信息校正
                    w = ((Sprite) curObj).zoomWidth;
                    h = ((Sprite) curObj).zoomHeight;

                    // A non-positive zoom size falls back to the plain width and height.
                    if (w <= 0 || h <= 0) {
                        w = curObj.width;
                        h = curObj.height;
                    }
                }

                curW = (int) (curObj.x + w * curObj.scaleX);
                curH = (int) (curObj.y + h * curObj.scaleY);

                // 统一边界过滤
                if (totalSize[0] < curW) {
                    totalSize[0] = curW;
                }
                if (totalSize[1] < curH) {
                    totalSize[1] = curH;
                }
            }
        }

        return totalSize;
    }

    @Override
    public List<SpriteNode> getChildren() {
        return children;
    }

    public SpriteNode getChild(int index) {
        // An out-of-range index or a released container gives null instead of throwing.
        if(children == null || index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }
}
