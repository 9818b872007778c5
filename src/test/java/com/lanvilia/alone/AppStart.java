/*
 * Builds the real MainActivity under Robolectric with native graphics, waits until game_fl holds
 * the game's view, then takes its renderer and drives frames by hand alongside main-looper idles.
 * play interleaves one frame and one idle every 16 ms, tap converts design coordinates to screen
 * pixels using the engine's scale and offsets, and the describe overloads and screenshot turn the
 * view tree, any open dialog and the game's display list into a text report and a PNG. It ends
 * with the same one-frame shutdown the engine tests use, then stops the server.
 */
package com.lanvilia.alone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.b.a.animation.SpriteNode;
import com.b.a.animation.TextLabel;
import com.engine.render.GameRenderer;
import com.engine.render.GameView;
import com.game.engine.core.Engine;
import com.velnelia.cgad.util.CgInitContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AdRoutes;
import standin.SignInRoutes;
import standin.StandInServer;

/**
 * The app's start on this machine (README: mvn -B test -Dtest=AppStart). It plays the device's part
 * only: the stand-in server with both services and the setting that points the app at it, shared
 * storage, an ANDROID_ID, the manifest's provider, the GL thread's calls and the main looper. The
 * real MxApplication and MainActivity do the rest. After a few seconds it taps the game's "Sign in"
 * button, then prints what the screen and the game hold and writes target/start/screen.png.
 * Normal test runs leave it out (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Null until the GameView exists, so play only idles the looper until then.
     */
    private GameRenderer renderer;

    @Test
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port; baseUrl() reports it.
        StandInServer server = StandInServer.start(0);
        SignInRoutes.register(server);
        AdRoutes.register(server);
        // Set before the activity is built below.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, server.baseUrl());
        ShadowEnvironment.addExternalDir("storage");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e71d04b68");
        Robolectric.setupContentProvider(CgInitContentProvider.class);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout game = activity.findViewById(R.id.game_fl);
        // play(0) still runs one pass (idle plus 16 ms), so this waits at most about 1000 passes
        // for the view to be added.
        for (int i = 0; i < 1000 && game.getChildCount() == 0; i++) {
            play(0);
        }
        // The first child of game_fl is cast to GameView; anything else would fail with a
        // ClassCastException.
        GameView view = (GameView) game.getChildAt(0);
        Field field = GameView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        // The private renderer is taken so this test can make the GL thread's calls itself.
        renderer = (GameRenderer) field.get(view);
        renderer.onSurfaceCreated(null, null);
        // Sized to the engine's screen size, so scale and offsets match what tap uses.
        renderer.onSurfaceChanged(null, Engine.screenWidth, Engine.screenHeight);
        play(2000);

        tap(view, 360, 655);
        // play(10) makes one pass of about 16 ms, so this waits up to about 400 passes for any
        // dialog, then plays one more second.
        for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() == null; i++) {
            play(10);
        }
        play(1000);

        StringBuilder out = new StringBuilder("== screen (" + activity.getClass().getSimpleName() + ")\n");
        // The activity's view tree, then any open dialog, then the game's display list, all go
        // into one report.
        describe(activity.getWindow().getDecorView(), "  ", out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== dialog (").append(dialog.getClass().getSimpleName()).append(")\n");
            describe(dialog.getWindow().getDecorView(), "  ", out);
        }
        out.append("== game (design ").append(Engine.designWidth).append('x').append(Engine.designHeight).append(")\n");
        for (SpriteNode node : Engine.displayList.getItems()) {
            describe(node, "  ", out);
        }
        System.out.print(out);
        File png = screenshot(activity.getWindow().getDecorView(), dialog);
        System.out.println("== screenshot " + png.getAbsolutePath());

        // The shutdown frame releases the runtime before the server goes away.
        Engine.shutdownRequested = true;
        renderer.onDrawFrame(null);
        server.stop();
    }

    /** Frames at the device's pace and the main looper, for about ms milliseconds. */
    private void play(long ms) throws InterruptedException {
        // The do-while makes at least one pass even for ms 0; play(50) takes four passes, ending
        // near 64 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            // Until the GameView appears there is no renderer and only the looper is idled.
            if (renderer != null) {
                renderer.onDrawFrame(null);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(16);
        } while (System.currentTimeMillis() < end);
    }

    private void tap(View view, int designX, int designY) throws InterruptedException {
        // Design to screen: offset + design * scale; e.g. with scale 1.5 and offsets 0 and 240,
        // (360, 655) becomes (540, 1222.5).
        float x = Engine.offsetX + designX * Engine.scale;
        float y = Engine.offsetY + designY * Engine.scale;
        long now = SystemClock.uptimeMillis();
        // Both events share downTime now, with the up event timestamped 50 ms later and frames
        // drawn in between, so the game sees a press lasting about 50 ms.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        play(50);
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // INVISIBLE and GONE views are left out together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // An id that no resource names.
            }
        }
        // Only TextViews with non-empty text add a quoted text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        // Children are indented two more spaces per level.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    private static void describe(SpriteNode node, String indent, StringBuilder out) throws Exception {
        // One line per node: class name, position and size as the node reports them.
        out.append(indent).append(node.getClass().getSimpleName()).append(" at ").append(node.getX()).append(',')
                .append(node.getY()).append(' ').append(node.getWidth()).append('x').append(node.getHeight());
        if (node instanceof TextLabel) {
            // text is private in TextLabel, so reflection reads it.
            Field text = TextLabel.class.getDeclaredField("text");
            text.setAccessible(true);
            out.append(" \"").append(text.get(node)).append('"');
        }
        out.append('\n');
        // getChildren may return null, which is treated like no children.
        if (node.getChildren() != null) {
            for (SpriteNode child : node.getChildren()) {
                describe(child, indent + "  ", out);
            }
        }
    }

    /** The activity's window with the dialog's drawn over it, centred as the device shows it. */
    private static File screenshot(View screen, Dialog dialog) throws Exception {
        // The bitmap takes the decor view's laid-out size; createBitmap throws if that size is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Centres the dialog; e.g. a 600 px wide dialog on a 720 px screen is shifted right by
            // (720 - 600) / 2 = 60 px.
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // A path relative to the working directory; mkdirs creates target/start when it is
        // missing.
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream file = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        return png;
    }
}
