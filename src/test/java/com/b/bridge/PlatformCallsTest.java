/*
 * Checks that each SAL_ script function reaches the WebBridge handler installed by
 * ScriptEngineTest, and that the handler's reply reaches the script callback one frame later
 * rather than inside the call. A second test removes the handler and expects the same calls to
 * return without recording anything or reporting an error.
 */
package com.b.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.engine.render.ScriptEngineTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class PlatformCallsTest extends ScriptEngineTest {

    @Test
    public void platformCallsReachTheHandlerAndRepliesTheNextFrame() throws Exception {
        platformReply = new JSONObject("{\"result\": true, \"msg\": \"hi\"}");
        // reply(name) builds a callback that appends name:ok:msg, so got shows which callback
        // fired, what its first argument was and in what order the callbacks ran.
        renderer.runScript("var got = [];"
                + "function reply(name) { return function (ok, data) { got.push(name + ':' + ok + ':' + data.msg); }; }");
        String[] calls = {
                "SAL_sendMessage('{\"type\":\"x\"}', reply('send'))",
                "var ad = SAL_showADVideo(reply('ad'), reply('noad'), 'reward')",
                "SAL_share('title', 'img', reply('share'))",
                "SAL_Login(reply('login'))",
                "SAL_payMoney(7, '{\"item\":\"gold\"}', {}, 0, reply('pay'))",
                "SAL_openMenu(reply('menu'))",
                "SAL_collect('fav', reply('collect'))"};
        for (String call : calls) {
            // before is read right after the call, while its reply still waits for a frame; after
            // one frame exactly one entry must have been added.
            renderer.runScript(call + "; var before = got.length;");
            frames(1);
            assertEquals(call, 1.0, ((Number) js("got.length - before")).doubleValue(), 0);
        }
        // Every reply carries result true, yet only the ad and pay callbacks see ok as true; the
        // ad entry also shows that the first callback ran, not noad.
        assertEquals("send:false:hi,ad:true:hi,share:false:hi,login:false:hi,pay:true:hi,menu:false:hi,collect:false:hi",
                js("got.join()"));
        // SAL_showADVideo hands back the handler's return value, "ad:" + type.
        assertEquals("ad:reward", js("ad"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // SAL_log and SAL_alert print to System.out, so it is captured here, and the finally block
        // puts the real stream back even if the script fails.
        System.setOut(new PrintStream(printed, true));
        try {
            renderer.runScript("SAL_openWebView('http://x'); SAL_recharge(); SAL_exit(); SAL_log('note'); SAL_alert('warn');"
                    + "var info = SAL_getUserData().msg + SAL_getGameInfo().result;"
                    + "SAL_setTimeout(function () { throw new Error('script broke'); }, 0);");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("SAL log: note") && printed.toString().contains("SAL log: warn"));
        // Both getters return platformReply, so msg "hi" followed by result true gives "hitrue".
        assertEquals("hitrue", js("info"));
        // log, alert and the two getters record nothing, and payMoney's extra {} and 0 arguments
        // never reach the handler.
        assertEquals(Arrays.asList("sendMessage:{\"type\":\"x\"}", "showAdVideo:reward", "share:title,img",
                "login", "payMoney:7,{\"item\":\"gold\"}", "openMenu", "collect:fav",
                "openWebView:http://x", "recharge", "exit"), platformCalls);
        frames(1);
        // The timer's throw does not escape runScript or the frame; it arrives as exactly one
        // reportError message.
        assertTrue(errors.toString(), errors.size() == 1 && errors.get(0).contains("script broke"));
    }

    @Test
    public void platformCallsWithoutAHandlerReturnQuietly() {
        SalBridge.getInstance().setActionHandler(null);
        String[] calls = {"SAL_openWebView('http://x')", "SAL_collect('fav', function () {})",
                "SAL_sendMessage('{}', function () {})", "SAL_showADVideo(function () {}, function () {}, 'reward')"};
        for (String call : calls) {
            renderer.runScript(call);
        }
        assertTrue(platformCalls.isEmpty() && errors.isEmpty());
    }
}
