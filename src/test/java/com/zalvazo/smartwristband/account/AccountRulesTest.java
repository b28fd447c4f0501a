/*
 * Checks the account layer's building blocks one at a time: the register form's field validators;
 * how HttpOperations turns a success body, a server error body, an HTTP error status and a dead
 * connection into a result; and that a real login survives an application restart while
 * "experience" mode does not. The HTTP cases talk to the server the base class starts. The
 * smartwristband.server property is switched only inside a try whose finally points it back.
 */
package com.zalvazo.smartwristband.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.common.AppUtils;
import com.zalvazo.smartwristband.mobile.common.HttpOperations;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the account jobs rest on. */
public class AccountRulesTest extends AccountTestCase {

    @Test
    public void registerChecks() {
        assertTrue(AppUtils.checkEmail("a.b-c@mail.example.com"));
        // Each bad address doubles as the assertion message, so a failure names its case: no at
        // sign, no dot after it, a doubled at sign, a space, and an empty local part.
        for (String bad : new String[] {"ab", "a@b", "a@@b.com", "a b@c.com", "@c.com"}) {
            assertFalse(bad, AppUtils.checkEmail(bad));
        }
        // The boundaries pin the password length to 6 through 16 characters: 5 and 17 fail, 6 and
        // 16 pass.
        assertFalse(AppUtils.checkPasswd("12345"));
        assertTrue(AppUtils.checkPasswd("123456"));
        assertTrue(AppUtils.checkPasswd("1234567890123456"));
        assertFalse(AppUtils.checkPasswd("12345678901234567"));
        // The nickname likewise takes 2 through 16 characters.
        assertFalse(AppUtils.checkNickName("a"));
        assertTrue(AppUtils.checkNickName("ab"));
        assertTrue(AppUtils.checkNickName("abcdefghijklmnop"));
        assertFalse(AppUtils.checkNickName("abcdefghijklmnopq"));
    }

    @Test
    public void httpResults() throws Exception {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        // Turns the global toast on so the error handler's message can be read back further down.
        app.ifShowGlobalToast(true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", "frank");
        params.put("password", "secret1");
        params.put("email", "");
        // success: the body, from the stand-in server in place of the code's host
        Object body = HttpOperations._post(app, AppServerManager.WRIST_USER_PATH, "Regist", params, null);
        // On success _post returns the raw body string, here holding a numeric UId and an empty
        // HeadIcon.
        assertTrue(String.valueOf(body), ((String) body).matches("\\{\"UId\":\\d+,\"HeadIcon\":\"\"\\}"));

        // a ZalvaZo_Error body: its code and text, posted to the global handler too
        params.put("password", "wrong12");
        // The same map is reused with only the password changed, so this call names the registered
        // user with a wrong password; the result comes back as a ResultInfo rather than a string.
        ResultInfo wrong = (ResultInfo) HttpOperations._post(app, AppServerManager.WRIST_USER_PATH, "Longin", params, null);
        assertEquals(10001, wrong.getResultCode());
        assertEquals("wrong password", wrong.getResultMessage());
        // The global handler posts its toast to the main looper, so the looper is idled before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Server Code: 10001"));

        // an HTTP error status, and no server at all
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets a 503 with no body (length -1).
        busy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        busy.start();
        String url = AppServerManager.WRIST_USER_PATH + "?UId=1";
        try {
            System.setProperty("smartwristband.server", "http://127.0.0.1:" + busy.getAddress().getPort());
            assertEquals(503, ((ResultInfo) HttpOperations.http_get(app, url, "GetUserInfo")).getResultCode());
            // Once the server is stopped the second call cannot connect and returns code -1
            // instead of an HTTP status.
            busy.stop(0);
            assertEquals(-1, ((ResultInfo) HttpOperations.http_get(app, url, "GetUserInfo")).getResultCode());
        } finally {
            // Restores the setting so later tests in the class reach the shared server again.
            System.setProperty("smartwristband.server", server.url());
        }
    }

    @Test
    public void remembersLoginAcrossRestart() throws Exception {
        int uid = account("gina", "gina@example.com");
        logIn("gina");
        restart();
        assertTrue(manager().isLogining());
        assertEquals(uid, manager().getUserId());

        // "experience" is not remembered
        manager().loginOut();
        // The id is set with no login; after the restart it reads 0 and isLogining is false.
        manager().setUserId(88888);
        restart();
        assertFalse(manager().isLogining());
        assertEquals(0, manager().getUserId());
    }

    /** The app process again: its singletons gone, the application created anew on the same files. */
    private static void restart() throws Exception {
        // Only these two singletons are cleared, so what the reborn application reports comes from
        // what they had saved, not from memory.
        for (String name : new String[] {"mobile.dataserver.AppServerManager", "mobile.common.AppConfig"}) {
            Field field = Class.forName("com.zalvazo.smartwristband." + name).getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }
}
