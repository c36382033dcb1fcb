package flag.flexxgps.initialize;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device the tests run the app on: its id, its permissions and the FLAGPS_BD folder. */
final class Phone {

    static final String ID = "a1b2c3d4e5f60718";

    static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
        return app;
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The screen as the user first opens it, with the permissions it asks for granted. */
    static FlexXGPSConfig openScreen() {
        setUp();
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(FlexXGPSConfig.class).setup().get();
    }

    static File file(String path) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "FLAGPS_BD/" + path);
    }

    static String read(String path) {
        try {
            return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
