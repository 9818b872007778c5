/*
 * Draws its children into an off-screen framebuffer backed by its own texture, then draws that
 * texture as an ordinary sprite. Children are redrawn into the framebuffer inside draw, only after
 * markDirty, and once per mark. Invalidating the group tells its parent that something changed.
 */
package com.b.a.animation;

import android.opengl.GLES20;
import com.game.engine.core.Engine;
import com.game.engine.core.Texture;
import com.b.a.geometry.GlGeometry;
import com.b.a.geometry.TextureRenderer;

/**
 * 离屏缓冲区容器类，所指定区域的内容将绘制到离屏缓冲区的纹理上
 */
public class FboGroup extends LayoutContainer {
    private boolean needsRender;

    public FboGroup(int requestedWidth, int requestedHeight) {
        // 对齐2的n次方
        this.width = GlGeometry.getInstance().nextPowerOfTwo(requestedWidth);
        this.height = GlGeometry.getInstance().nextPowerOfTwo(requestedHeight);

        needsRender = false;

        // 载入一张纹理
        int textureId = TextureRenderer.getInstance().generateTextureId();
        this.texture = Texture.create(textureId, width, height);

        // 创建绘图缓冲区
        createFbo(textureId, width, height);

        // 只截取纹理中实际请求的区域
        setCrop(0, height - requestedHeight, requestedWidth, requestedHeight);
    }

    @Override
    public void draw() {
        if (!isVisible() || children == null) {
            return;
        }

        // 先将子节点绘制到离屏缓冲区，再绘制自身
        renderChildren();

        super.draw();
    }

    /**
     * 重新绘制，可能需要随着内容修改来执行
     */
    private void renderChildren() {

        // 非脏时不用重绘，提高效率
        if (!needsRender) {
            return;
        }

        // The flag is cleared before drawing, so a child that marks this group dirty again is
        // redrawn on a later frame.
        needsRender = false;

        Texture curFBOInfo = getFboInfo();

        // 绑定FBO绘制区域; 之前绑定的FBO和视口(外层组的, 或屏幕的)记下, 画完还原
        int[] bound = new int[5];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, bound, 1);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, curFBOInfo.textureId);
        GLES20.glViewport(0, 0, curFBOInfo.width, curFBOInfo.height);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // 将子节点绘制到FBO
        for (int i = 0; i < children.size(); i++) {
            SpriteNode curObj = children.get(i);

            if (curObj == null) {
                continue;
            }
            curObj.draw();
        }

        // 还原之前绑定的FBO
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
        // 恢复投影视角
        GLES20.glViewport(bound[1], bound[2], bound[3], bound[4]);
    }

    @Override
    public void setFlipMode(int type) {
        // The parent class gets the mode shifted by two modulo 4 (1 becomes 3), while flipMode
        // keeps the value the caller passed.
        super.setFlipMode((type + 2) % 4);
        this.flipMode = type;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // 父节点需要重绘
        if (parent != null) {
            parent.propagateChange();
        }
    }

    /**
     * 标记脏，将会在下次渲染时重新触发渲染
     */
    public void markDirty() {
        needsRender = true;
    }
}
