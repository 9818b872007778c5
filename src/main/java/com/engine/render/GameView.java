/*
 * Hosts GameRenderer in a GLES 2 GLSurfaceView, publishes itself and the activity through Engine
 * statics, and forwards touch events to TouchManager. Rendering is continuous by default; setFPS
 * switches to on-demand mode, paced by a Timer that calls requestRender. pause and resume do not
 * stop the GL thread themselves but set Engine.suspendRequest, which the renderer handles on its
 * next frame.
 */
package com.engine.render;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.game.engine.core.Engine;
import com.b.a.touch.TouchManager;

import java.util.Timer;
import java.util.TimerTask;

public class GameView extends GLSurfaceView {
    private GameRenderer renderer;
    private Timer renderTimer;
    private volatile boolean rendering;
    private int activeRenderMode;

    public GameView(Activity context, GameInitListener init) {
        super(context);
        setEGLContextClientVersion(2);

        renderer = new GameRenderer(init);
        setRenderer(renderer);
        setFocusableInTouchMode(true);
        setFocusable(true);

        Engine.appContext = context;
        // The starting rate is the display refresh rate truncated to an int, and setFPS compares
        // requests against it.
        Engine.frameRate = (int)context.getWindowManager().getDefaultDisplay().getRefreshRate();

        Engine.renderer = this;
        rendering = true;
        activeRenderMode = RENDERMODE_CONTINUOUSLY;
        setRenderMode(activeRenderMode);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // The screen size is taken from the view only while Engine has none recorded.
        if (Engine.screenWidth == 0 || Engine.screenHeight == 0) {
            Engine.setScreenSize(getWidth(), getHeight());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return TouchManager.getInstance().onTouchEvent(e);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves key events unhandled here, and onKeyUp does the same.
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A timer that setFPS started and detaching cancelled starts again at the same rate.
        if (renderTimer != null) {
            startRenderTimer(1000 / Engine.frameRate);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The timer thread would otherwise keep the view and request renders forever.
        if (renderTimer != null) {
            renderTimer.cancel();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public void evaluateScript(String js) {
        renderer.runScript(js);
    }

    public void setFPS(final int fps) {
        // Rates within 5 of the current one are ignored; for example, at 60 a request for 58 does
        // nothing, while 30 switches to on-demand mode with a 33 ms period from integer division.
        if (Math.abs(Engine.frameRate - fps) < 5) {
            return;
        }

        Engine.frameRate = fps;

        activeRenderMode = RENDERMODE_WHEN_DIRTY;
        setRenderMode(activeRenderMode);
        startRenderTimer(1000 / fps);
    }

    private void startRenderTimer(long period) {
        // Any earlier timer is cancelled, so only one timer drives frames.
        if (renderTimer != null) {
            renderTimer.cancel();
        }

        renderTimer = new Timer();
        renderTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks are ignored while paused, without cancelling the timer.
                if (!rendering) {
                    return;
                }
                requestRender();
            }
        }, 0, period);
    }

    public void pause() {
        rendering = false;
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        Engine.suspendRequest = 1;
        Engine.suspendCount = 0;
        // One more frame is requested so the GL thread sees suspendRequest 1; the short sleep
        // gives it time to run, but nothing waits for it.
        requestRender();
        try { Thread.sleep(20L); } catch (Exception ignore) {}
    }

    public void resume() {
        Engine.suspendRequest = 2;
        // Restores the mode that setFPS chose; the next frame then sees suspendRequest 2 and a
        // suspendCount of 0.
        setRenderMode(activeRenderMode);
        rendering = true;
        Engine.suspendCount = 0;
    }
}
