package com.calvira.djsiulakimilakuoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part that Robolectric leaves to a test: runs the services that the app
 * starts, keeps one instance of each plain service, collects local broadcasts, and serves tracks
 * over HTTP on 127.0.0.1. One Host a test.
 */
final class Host {
    /**
     * Robolectric makes a new application for each test, which is why the manager singleton is
     * dropped below.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /** Path to content type and body; a missing path answers 404. */
    final Map<String, String[]> served = new HashMap<>();
    /**
     * One instance per class, so binding and onStartCommand reach the same service.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    HttpServer server;
    private int startId;

    Host() {
        try {
            // The manager is a process-wide singleton: drop the one an earlier test's application made.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts of these actions in {@link #broadcasts}. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents that carry the default category match only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    Intent lastBroadcast(String action) {
        // The latest match wins, and null comes back if no broadcast of that action arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** The running instance of a plain service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // It is created but never started, and later calls return the same instance.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Lets bindService of that service hand out its binder. */
    void bindable(Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service(type).onBind(null));
    }

    /** Delivers an intent: an IntentService handles it on this thread, a plain service gets onStartCommand. */
    void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                // Each intent gets a new IntentService. getDeclaredMethod finds onHandleIntent
                // only when the service class itself declares it.
                Service service = Robolectric.buildService(type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // The start id grows with each delivery, so it is never reused within a Host.
                service(type).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Idling here delivers the broadcasts the service posted, before the caller checks them.
        idle();
    }

    /** Runs every service that the app has started, and what they start in turn. */
    void runStartedServices() {
        idle();
        // This loops until the queue is empty, so services started by a delivered service are run
        // too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(intent);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    void waitFor(BooleanSupplier condition) {
        // The server answers on its own threads, so the looper is idled and the thread sleeps 10
        // ms between checks. After 5000 ms the assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the HTTP server and returns its base URL, ending in "/". */
    String serve() throws Exception {
        // Port 0 lets the system choose a free port. The backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] file = served.get(exchange.getRequestURI().getPath());
            byte[] body = (file != null) ? file[1].getBytes("UTF-8") : new byte[0];
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (file != null) {
                exchange.getResponseHeaders().set("Content-Type", file[0]);
                if (head) {
                    // A HEAD reply sends no body, so the length is stated in this header instead.
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                }
            }
            // A length of -1 tells the server no body follows. Unknown paths get 404 with an empty
            // body.
            exchange.sendResponseHeaders((file != null) ? 200 : 404, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        // The server is null if serve was never called.
        if (server != null) {
            server.stop(0);
        }
    }
}
