package flag.flexxgps.initialize;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tracking.TrackingServer;

/**
 * The device the tests run the app on (its id, its permissions, the FLAGPS_BD folder) and the
 * tracking server stand-in it talks to.
 */
final class Phone {

    static final String ID = "a1b2c3d4e5f60718";

    static HttpServer server;
    static File data;

    static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
        return app;
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The screen as the user opens it, with the permissions it asks for granted. */
    static FlexXGPSConfig openScreen() {
        return screen().get();
    }

    /** The same, as the system holds it, to close it later. */
    static ActivityController<FlexXGPSConfig> screen() {
        setUp();
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(FlexXGPSConfig.class).setup();
    }

    /** Starts the stand-in with these devices.txt lines and returns its address for STR_CONECT. */
    static String standIn(String... devices) throws Exception {
        data = Files.createTempDirectory("tracking").toFile();
        Files.write(new File(data, "devices.txt").toPath(), Arrays.asList(devices));
        server = TrackingServer.start(0, data);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** CONFIG.TXT as the app writes it, for this phone's id. */
    static void config(String url, String company, String seller, String driver) {
        write("CONFIG.TXT", "IMEI=" + ID + "\r\nID_VEND=" + seller + "\r\nID_EMP=" + company
                + "\r\nTEMPO_LEITURA=5\r\nTEMPO_LEITURA_DIST=20\r\nTEMPO_TRANS=300\r\nSTR_CONECT=" + url
                + "\r\nSISTEMA_FORCA=\r\nSISTEMA_FORCA_PATH=\r\nHOT_HOST_PATH=\r\nMOTORISTA=" + driver);
    }

    /** Runs the action, waits for the threads it starts, then delivers what they posted to the screen. */
    static void awaitThreads(Runnable action) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
                thread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File file(String path) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "FLAGPS_BD/" + path);
    }

    static void write(String path, String text) {
        try {
            file(path).getParentFile().mkdirs();
            Files.write(file(path).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String read(String path) {
        return read(file(path));
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
