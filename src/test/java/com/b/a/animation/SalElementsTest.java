/*
 * Checks that script calls to the SAL_ functions build display nodes, set their properties and run
 * their actions. Each test runs script through the inherited renderer and advances frames. It then
 * reads the result back either through js(...) or by inspecting Engine.displayList and its nodes
 * directly. Images are put in the store with storeImage before a script loads them, and
 * asynchronous loads and callbacks are awaited with frames or framesUntil. Private state of
 * TextLabel, Sprite and AnimationSprite is read by reflection. Most tests end by requiring the
 * shared errors list to be empty.
 */
package com.b.a.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.engine.render.ScriptEngineTest;
import com.game.engine.core.Engine;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.List;

import org.junit.Test;

public class SalElementsTest extends ScriptEngineTest {

    /**
     * Indexes follow the order in which script added elements to the stage. Nested children are
     * not in this list and are reached through LayoutContainer.getChild instead.
     */
    private SpriteNode item(int index) {
        return Engine.displayList.getItems().get(index);
    }

    @Test
    public void elementsAreMadeWithTheirLoadAndErrorCallbacks() throws Exception {
        // The picture is 8 by 6 so later size checks have known numbers. b's address points at
        // port 1 on localhost, where its load is expected to fail and run the error callback.
        storeImage("http://res/a.png", 8, 6, 0xff00ff00);
        renderer.runScript("var ok = [], err = [], stage = SAL_getCanvas(0, 0, 100, 100);"
                + "var a = SALSprite('http://res/a.png', function () { ok.push('a'); }, function () { err.push('a'); });"
                + "var b = SALSprite('http://127.0.0.1:1/b.png', function () { ok.push('b'); }, function () { err.push('b'); });"
                + "var btn = SALButton('http://res/a.png', '', 'Go', function () { ok.push('btn'); });"
                + "var txt = SALText('hello'), rect = SALGraphic(0, [1, 2, 30, 20], SALColor(255, 0, 0));"
                + "var round = SALGraphic(4, [0, 0, 40, 30, 5]), tri = SALGraphic(1, [0, 0, 10, 0, 0, 10]);"
                + "var arc = SALGraphic(2, [50, 50, 10]), line = SALGraphic(3, [0, 0, 5, 5]);"
                + "var rain = SALWeather(''); SAL_resetElement(rain, 2);"
                + "var box = SALContainer(50, 60), show = SALShowContainer(100, 50);"
                + "var anim = SALAnimation(JSON.stringify({width: 64, height: 32, loop: 1,"
                + "  frames: [[{picPath: 'http://res/a.png', width: -1, height: -1, zoomX: 1, zoomY: 1, opacity: 1}]]}));"
                + "[a, b, btn, txt, rect, round, tri, arc, line, rain, box, show, anim].forEach(function (e) { SAL_addElement(stage, e); });");
        // Waits for b's failure only; the assertion below expects a and the button to have loaded
        // by then as well.
        framesUntil("err.length > 0");
        assertEquals("a,btn", js("ok.join()"));
        assertEquals("b", js("err.join()"));
        // The expected value is alpha 255 followed by the red, green and blue bytes: 255, 128, 0
        // gives 0xffff8000.
        assertEquals(0xffff8000, js("SALColor(255, 128, 0)"));
        // 8 and 6 come from the stored picture; the button made from the same picture is also 6
        // high.
        assertEquals("8,6,6", js("[SAL_getElementWidth(a), SAL_getElementHeight(a), SAL_getElementHeight(btn)].join()"));
        assertTrue(item(3) instanceof TextLabel && item(3).getWidth() > 0);
        // [1, 2, 30, 20] is read as x, y, width, height, giving width 30, height 20 and x 1. The
        // rounded shape's width of 40 comes from the third value of its own list.
        assertEquals("30,20,1,40", js("[SAL_getElementWidth(rect), SAL_getElementHeight(rect), SAL_getElementPosX(rect), SAL_getElementWidth(round)].join()"));
        // Three points with x and y each make 6 floats for the triangle.
        assertEquals(6, ((ShapeNode) item(6)).vertices.length);
        // The arc is built from 40 pieces of 6 floats each.
        assertEquals(40 * 6, ((ShapeNode) item(7)).vertices.length);
        assertEquals(4, ((ShapeNode) item(8)).vertices.length);
        // The weather node reset with 2 holds 30 groups of 4 floats.
        assertEquals(30 * 4, ((ParticleNode) item(9)).vertices.length);
        assertTrue(((ClipGroup) item(10)).hasClip());
        assertEquals("100,50", js("SAL_getContainerSize(show).join()"));
        // A zero width makes SALShowContainer return null instead of a container.
        assertEquals(true, js("SALShowContainer(0, 50) == null"));
        assertEquals(64, js("SAL_getElementWidth(anim)"));
        // Exactly the 13 added elements, so no constructor put extra nodes on the display list.
        assertEquals(13, Engine.displayList.size());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /** Whether a point of a 100 x 100 design falls in one of the triangles (normalised x, y pairs). */
    private static boolean covered(float[] t, float x, float y) {
        // Maps a point of the 100 by 100 design into normalised space, with x running -1..1 and y
        // flipped so that design y 0 is +1. For example, (1.5, 1.5) becomes (-0.97, 0.97).
        float px = (x - 50) / 50, py = (50 - y) / 50;
        // Reads six floats per triangle; the i + 5 bound ignores a trailing incomplete triangle.
        for (int i = 0; i + 5 < t.length; i += 6) {
            float d1 = (px - t[i + 2]) * (t[i + 1] - t[i + 3]) - (t[i] - t[i + 2]) * (py - t[i + 3]);
            float d2 = (px - t[i + 4]) * (t[i + 3] - t[i + 5]) - (t[i + 2] - t[i + 4]) * (py - t[i + 5]);
            float d3 = (px - t[i]) * (t[i + 5] - t[i + 1]) - (t[i + 4] - t[i]) * (py - t[i + 1]);
            // The d values are signed edge cross products. The point counts as inside unless the
            // signs are mixed, so a point on an edge, where one d is 0, is covered.
            if (!((d1 < 0 || d2 < 0 || d3 < 0) && (d1 > 0 || d2 > 0 || d3 > 0))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void roundedCornersAreFilledAndRedrawnShapesKeepTheirPlace() {
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 100, 100), box = SALContainer(0, 0);"
                + "var round = SALGraphic(4, [0, 0, 40, 30, 5]), tri = SALGraphic(1, [0, 0, 10, 0, 0, 10]);"
                + "SAL_addElement(stage, box); SAL_addElement(box, round); SAL_addElement(box, tri);");
        // The box is the only stage item; its first child is the rounded rectangle.
        float[] shape = ((ShapeNode) ((LayoutContainer) item(0)).getChild(0)).vertices;
        // With radius 5, the corner points lie 4.95 from the arc centre at (5, 5), just inside the
        // rounding. (20, 15) is the middle of the 40 by 30 shape.
        for (float[] p : new float[][] {{1.5f, 1.5f}, {38.5f, 1.5f}, {1.5f, 28.5f}, {38.5f, 28.5f}, {20, 15}}) {
            assertTrue(p[0] + "," + p[1], covered(shape, p[0], p[1]));
        }
        // (0.5, 0.5) lies 6.36 from the arc centre, outside radius 5, so the cut corner must stay
        // empty.
        assertFalse(covered(shape, 0.5f, 0.5f));
        float[] tri = ((ShapeNode) ((LayoutContainer) item(0)).getChild(1)).vertices;
        // Design x 10 on a 100 wide canvas normalises to 10 / 50 - 1 = -0.8, and y 10 to 0.8. The
        // triangle therefore sits at the box origin.
        assertEquals("[-1.0, 1.0, -0.8, 1.0, -1.0, 0.8]", java.util.Arrays.toString(tri));
    }

    @Test
    public void aTimedMoveIsDrawnFromTheNodesPosition() {
        storeImage("http://res/a.png", 8, 6, 0xff00ff00);
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 100, 100), a = SALSprite('http://res/a.png');"
                + "SAL_addElement(stage, a); SAL_setPosition(a, 50, 20);"
                + "SAL_runAction(a, SALAction({type: 'move', targetX: 90, targetY: 20, duration: 100000}));");
        // timedTweens puts moves on their timed path; x 50 of a 100 wide canvas is 0 once normalised.
        Engine.timedTweens = true;
        // The flag is static engine state, so it is reset even when the frame throws, to keep
        // later tests off the timed path.
        try {
            frames(1);
        } finally {
            Engine.timedTweens = false;
        }
        // The first vertex float is the sprite's left x. After one frame of a 100000 duration move
        // it is still at design x 50.
        assertEquals(0, ((Sprite) item(0)).getVertexBuffer().get(0), 0.01);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void bitmapFontLabelsFollowTheirFontStyleAndZoom() throws Exception {
        storeImage("http://res/font.png", 32, 16, 0xffffffff);
        // Both fonts use the same 32 wide page, but glyph A is cut at x 0 in f1 and at x 16 in f2.
        renderer.runScript("var done = 0, stage = SAL_getCanvas(0, 0, 200, 100), load = function () { done++; };"
                + "var f1 = SAL_setBitmapFont(stage, [{key: 'A', page: 0, x: 0, y: 0, width: 8, height: 10}], ['http://res/font.png'], load, false);"
                + "var f2 = SAL_setBitmapFont(stage, [{key: 'A', page: 0, x: 16, y: 0, width: 8, height: 10}], ['http://res/font.png'], load, false);"
                + "var t = SALText('A\\nA', 0, true); SAL_setTextFont(t, f1); SAL_addElement(stage, t);"
                + "SAL_setElementScale(t, 1, 2); SAL_setTextStyle(t, {style: 4, color: 0});");
        // The load callback counts each font, so this waits until both pages are ready.
        framesUntil("done > 1");
        // One more frame lets the label rebuild its buffers with the loaded font.
        frames(1);
        assertTrue(errors.toString(), errors.isEmpty());
        TextLabel label = (TextLabel) item(0);
        // The per-line vertex and texture coordinate lists are private to TextLabel, so they are
        // read by reflection.
        Field quads = TextLabel.class.getDeclaredField("vertexBuffers"), uvs = TextLabel.class.getDeclaredField("uvBuffers");
        quads.setAccessible(true);
        uvs.setAccessible(true);
        // The second line's top is the first line's bottom.
        FloatBuffer lines = ((List<FloatBuffer>) quads.get(label)).get(0);
        assertEquals(lines.get(5), lines.get(9), 1e-6);
        renderer.runScript("SAL_setTextFont(t, f2);");
        frames(1);
        // Glyph A of f2 starts at x 16 of a 32 wide page, so its first u is 0.5.
        assertEquals(0.5f, ((List<FloatBuffer>) uvs.get(label)).get(0).get(0), 0);
        label.setText(null);
        label.setText("A");
        // Clearing the text and setting one line gives the glyph height 10, unaffected by the
        // earlier y scale of 2.
        assertEquals(10, label.getHeight());
    }

    @Test
    public void aFocusedButtonKeepsItsZoomSize() {
        storeImage("http://res/a.png", 8, 6, 0xff00ff00);
        storeImage("http://res/b.png", 8, 6, 0xff0000ff);
        // The nine-part divide sets the button to 40 by 30, larger than the 8 by 6 pictures.
        // Transparency filtering makes hits depend on the drawn pixels.
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 100, 100), btn = SALButton('', '', 'Go');"
                + "SAL_addElement(stage, btn); SAL_ninePartDivide(btn, [1, 1, 1, 1], 40, 30); SAL_setTransparencyFiltering(btn, true);"
                + "SAL_resetElement(btn, ['http://res/a.png', 'http://res/b.png', 'Go']);");
        TextNode btn = (TextNode) item(0);
        btn.setFocused(true);
        frames(1);
        // (30, 20) lies outside 8 by 6 but inside 40 by 30, so it only hits if focusing kept the
        // nine-part size.
        assertTrue(btn.hitTest(30, 20));
    }

    @Test
    public void aStoppedSequenceStartsNoFurtherStep() {
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 100, 100), a = SALSprite(''); SAL_addElement(stage, a);"
                + "SAL_runAction(a, SALAction({type: 'sequence', actions: [SALAction({type: 'fade', opacity: 0.5, duration: 1000}),"
                + "  SALAction({type: 'move', targetX: 30, targetY: 0, duration: 0})]}));");
        // Two frames keep the sequence inside its 1000 long fade, before the move step begins.
        frames(2);
        renderer.runScript("SAL_stopElementAction(a);");
        frames(2);
        // The zero-duration move to x 30 would finish the moment it started, so x 0 shows that
        // stopping prevented it from starting.
        assertEquals(0, js("SAL_getElementPosX(a)"));
    }

    @Test
    public void sceneGraphAndPropertiesReachTheNodes() throws Exception {
        storeImage("http://res/a.png", 8, 6, 0xff00ff00);
        storeImage("http://res/m.png", 4, 4, 0x80000000);
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 100, 100), box = SALContainer(0, 0);"
                + "var a = SALSprite('http://res/a.png'), b = SALSprite('http://res/a.png'), c = SALSprite('http://res/a.png');"
                + "SAL_addElement(stage, box); SAL_addElement(box, a); SAL_addElement(box, b); SAL_addElement(box, c);"
                + "SAL_setElementIndex(box, a, 5); SAL_setContainerOffset(box, -5, 7);"
                + "SAL_setPosition(a, 10, 20); SAL_setElementScale(a, 2, 3); SAL_setElementOpacity(a, 0.5);"
                + "SAL_setElementAnchor(a, 0.5, 0.5); SAL_setElementMirrorType(a, 1); SAL_setElementClip(a, 4, 3, 2, 1);"
                + "SAL_setMask(a, 'http://res/m.png', {type: 19, hue: 60});"
                + "SAL_setElementSize(b, 16, 12); SAL_setRotate(b, 90, 0.5, 0.5);"
                + "SAL_setElementVisible(c, false); SAL_ninePartDivide(c, [1, 1, 1, 1], 40, 30);");
        frames(1);
        LayoutContainer box = (LayoutContainer) item(0);
        // Setting a's index to 5, past the end, moves it last, so the child order becomes b, c, a.
        Sprite a = (Sprite) box.getChild(2), b = (Sprite) box.getChild(0), c = (Sprite) box.getChild(1);
        // The clip is 4 by 3, scaled 2 by 3, which gives a current size of 8 by 9.
        assertEquals("10,20,8,9", js("[SAL_getElementPosX(a), SAL_getElementPosY(a), SAL_getElementCurWidth(a), SAL_getElementCurHeight(a)].join()"));
        assertEquals(0.5f, a.getTotalOpacity(), 0);
        // Position 10 plus the box's x offset of -5.
        assertEquals(5, a.getAbsoluteX());
        assertEquals(20, a.getAbsoluteY());
        // Clipped to x 2..6 of 8 and mirrored; the anchor puts the left edge at 5 - 4 of a 100 wide canvas.
        assertEquals(0.75f, a.getTexCoordBuffer().get(0), 0);
        assertEquals(-0.98f, a.getVertexBuffer().get(0), 1e-6);
        // The mask keeps the 4 pixel width of m.png.
        assertEquals(4, a.maskTexture.width);
        assertTrue(b.hitTest(3, 13));
        assertFalse(b.hitTest(10, 1));
        assertFalse(c.isVisible());
        // c is hidden but still reports its nine-part width of 40.
        assertEquals(40, js("SAL_getElementWidth(c)"));
        // 32 floats is x and y for 16 points, a 4 by 4 grid.
        assertEquals(32, c.getVertexBuffer().capacity());

        // The capture comes back as the file name prefixed with Cap and followed by a ?v= query,
        // and the file is written under Engine.docPath.
        String url = (String) js("SAL_getCapture([a, b], 4, 4, 'shot.jpg')");
        assertTrue(url, url.startsWith("Capshot.jpg?v="));
        assertTrue(new File(Engine.docPath, "Capshot.jpg").isFile());

        renderer.runScript("SAL_destroyElement(c); SAL_removeElement(box, b);");
        // A destroyed element reports -1 for its position.
        assertEquals(-1, js("SAL_getElementPosX(c)"));
        frames(1);
        // Removing b and destroying c leave only a in the box.
        assertEquals(1, js("SAL_getElementCount(box)"));
        assertEquals(a, box.getChild(0));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void textUsesBitmapFontsStylesAndSizes() throws Exception {
        storeImage("http://res/font.png", 32, 16, 0xffffffff);
        renderer.runScript("var done = 0, stage = SAL_getCanvas(0, 0, 200, 100);"
                + "var font = SAL_setBitmapFont(stage, [{key: 'A', page: 0, x: 0, y: 0, width: 8, height: 10},"
                + "  {key: 'B', page: 0, x: 8, y: 0, width: 6, height: 12}], ['http://res/font.png'], function () { done++; }, false);"
                + "var t = SALText('ABBA', 0, true), p = SALText('hello');"
                + "SAL_setTextFont(t, font); SAL_addElement(stage, t); SAL_addElement(stage, p);"
                + "SAL_setTextColor(t, SALColor(255, 0, 0)); SAL_setTextColor(p, SALColor(0, 0, 255));");
        framesUntil("done > 0");
        // ABBA is 8 + 6 + 6 + 8 = 28 wide and as tall as the taller glyph B, 12.
        assertEquals("28,12", js("SAL_getTextSize(t).join()"));
        renderer.runScript("SAL_setTextFontSize(t, 20, 14, 2); var t2 = SAL_getTextSize(t).join();"
                + "SAL_setTextStyle(t, {style: 1, color: SALColor(0, 0, 0)}); var t3 = SAL_getTextSize(t).join();"
                + "SAL_setTextFontSize(p, 20, 30, 0); var p1 = SAL_getTextSize(p);"
                + "SAL_setTextFontSize(p, 20, 30, 2); var p2 = SAL_getTextSize(p);");
        // 34 is 28 plus 2 for each of the three gaps between four glyphs, and the height is 14.
        assertEquals("34,14", js("t2"));
        // Style 1 adds 2 to both the width and the height.
        assertEquals("36,16", js("t3"));
        // Height 30, and a spacing of 2 widens the five letters of 'hello' by 4 gaps times 2 = 8.
        assertEquals("30,8", js("[p1[1], p2[0] - p1[0]].join()"));
        frames(2);
        TextLabel label = (TextLabel) item(0);
        assertTrue(label.isInView());
        assertTrue(((TextLabel) item(1)).isInView());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void actionsRunInGroupsAndSequencesAndReportCompletion() throws Exception {
        renderer.runScript("var done = [], stage = SAL_getCanvas(0, 0, 100, 100), a = SALSprite(''), b = SALSprite(''), c = SALSprite('');"
                + "[a, b, c].forEach(function (e) { SAL_addElement(stage, e); }); SAL_setElementSize(b, 8, 8);"
                + "SAL_runAction(a, SALAction({type: 'sequence', actions: [SALAction({type: 'move', targetX: 30, targetY: 12, duration: 50}),"
                + "  SALAction({type: 'fade', opacity: 0.25, duration: 50})]}), function () { done.push('seq'); });"
                + "SAL_runAction(b, SALAction({type: 'group', actions: [SALAction({type: 'move', targetX: 30, targetY: 0, duration: 50}),"
                + "  SALAction({type: 'zoom', targetX: 2, targetY: 2, duration: 50})]}), function () { done.push('group'); });"
                + "SAL_runAction(c, SALAction({type: 'rotate', angle: 90, duration: 1000, loop: true}));"
                + "var anim = SALAnimation(JSON.stringify({width: 8, height: 8, loop: 1, frames: [[], []]}));"
                + "SAL_addElement(stage, anim); SAL_setAnimationPlay(anim, true);");
        SpriteNode a = item(0), b = item(1), c = item(2);
        // Two frames turn c part of the way through its looping 1000 long rotation before the
        // rotation is stopped.
        frames(2);
        renderer.runScript("SAL_stopElementAction(c);");
        int angle = c.rotation;
        framesUntil("done.indexOf('seq') >= 0");
        assertEquals(0.25f, a.getTotalOpacity(), 1e-6);
        assertEquals("30,12", js("[SAL_getElementPosX(a), SAL_getElementPosY(a)].join()"));
        // The group runs its two 50 long steps together and so finishes before the sequence, which
        // runs them one after the other.
        assertEquals("group,seq", js("done.join()"));
        // A zoom of 2 on the 8 by 8 sprite gives 16 by 16.
        assertEquals("30,16,16", js("[SAL_getElementPosX(b), SAL_getElementCurWidth(b), SAL_getElementCurHeight(b)].join()"));
        assertTrue(angle > 0);
        // The stopped rotation keeps the angle it had reached.
        assertEquals(angle, c.rotation);
        // frameIndex is private to AnimationSprite, so it is read by reflection.
        Field frame = AnimationSprite.class.getDeclaredField("frameIndex");
        frame.setAccessible(true);
        assertEquals(0, frame.get(item(3)));
        renderer.runScript("SAL_setAnimationPlay(anim, false);");
        frames(1);
        assertEquals(1, frame.get(item(3)));
    }

    @Test
    public void animationsWithNoFramesOrOneRoundFramePlayWithoutErrors() {
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 100, 100);"
                + "[[0, []], [1, []], [2, [[]]]].forEach(function (p) {"
                + "  SAL_addElement(stage, SALAnimation(JSON.stringify({width: 8, height: 8, loop: p[0], frames: p[1]}))); });");
        // Built directly because script cannot pass null frames; it covers the empty case together
        // with the script-made animations.
        AnimationSprite none = new AnimationSprite(8, 8);
        none.setFrames(null, true);
        Engine.displayList.add(none);
        // Several frames so that each looping and single-round animation updates more than once.
        frames(3);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void actionsParsedFromJsonRunTheirChildActions() throws Exception {
        SpriteNode node = new SpriteNode();
        // The action tree is built from JSON with numeric types and no durations. A child of type
        // 0 carries a move target and a child of type 3 carries an opacity.
        node.runAction(new com.game.engine.core.Action(new org.json.JSONObject(
                "{type: 5, actions: [{type: 0, targetX: 30, targetY: 12}, {type: 3, opacity: 0.25}]}")), null);
        // Three updates are enough to finish both child actions.
        for (int i = 0; i < 3; i++) {
            node.update();
        }
        assertEquals(30, node.x);
        assertEquals(0.25f, node.opacity, 1e-6);
    }

    @Test
    public void weatherWhoseImageFailsToLoadKeepsRunning() throws Exception {
        renderer.runScript("var rain = SALWeather('http://127.0.0.1:1/r.png'); SAL_resetElement(rain, 3);");
        // Polls for up to 200 frames with 5 ms sleeps, stopping early once Engine.requests drains
        // after the failed download.
        for (int i = 0; i < 200 && !Engine.requests.isEmpty(); i++) {
            frames(1);
            Thread.sleep(5);
        }
        assertTrue(Engine.requests.isEmpty());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void loadedMasksKeepTheirSizeAndRepeatingEffectsStartOver() throws Exception {
        storeImage("http://res/a.png", 8, 6, 0xff00ff00);
        storeImage("http://res/m.png", 4, 4, 0x80000000);
        renderer.runScript("var stage = SAL_getCanvas(0, 0, 100, 100), a = SALSprite('http://res/a.png');"
                + "SAL_addElement(stage, a); SAL_setMask(a, 'http://res/m.png');");
        Sprite a = (Sprite) item(0);
        // The index is set separately because the constructor does not take it.
        com.b.a.model.FilterEffect hue = new com.b.a.model.FilterEffect(Engine.EffectType.HUE, 500, 100, 1);
        hue.index = 2;
        a.setAnimData(hue);
        frames(15);
        // Both fields are private to Sprite, so they are read by reflection.
        Field ready = Sprite.class.getDeclaredField("maskReady"), time = Sprite.class.getDeclaredField("animElapsed");
        ready.setAccessible(true);
        time.setAccessible(true);
        assertEquals(true, ready.get(a));
        // After 15 frames the elapsed time equals 500, the effect's first constructor value.
        assertEquals(500f, time.get(a));
    }
}
