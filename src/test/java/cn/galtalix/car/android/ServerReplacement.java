/*
 * Blocks before each test until the stub accepts TCP connections. Afterwards it kills the process
 * and waits for it to exit, so the next test can bind the same port. inUse queries the stub
 * directly, and waitUntil is the polling helper the tests share.
 */
package cn.galtalix.car.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import cn.chuangyou.car.chuxing.R;

/**
 * Starts stubs/server.py on server_url's port afresh for each test.
 */
public class ServerReplacement extends ExternalResource {

    private Process server;
    private String url;

    @Override
    protected void before() throws Exception {
        url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        // server_url must name its port explicitly, because URI.getPort returns -1 otherwise.
        int port = URI.create(url).getPort();
        server = new ProcessBuilder("python3", "stubs/server.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        waitUntil(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Override
    protected void after() {
        server.destroy();
        try {
            server.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The server answers an order's return type only while it is in use.
     */
    public boolean inUse(String rlId, String evcId) throws IOException {
        try (Scanner in = new Scanner(new URL(url + "order/returnType?rlid=" + rlId + "&evcid=" + evcId).openStream(), "UTF-8")) {
            // The match is on raw text, so it depends on the stub printing a space after the
            // colon.
            return in.useDelimiter("\\A").next().contains("\"code\": 0");
        }
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s in all. Each round idles the paused main looper,
        // which is what delivers the replies OrderRequests posts from its threads.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last check, so a condition still false after all rounds fails the test here.
        assertTrue(condition.call());
    }
}
