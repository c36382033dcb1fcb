package flag.flexxgps.initialize;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone does when the user first opens it, and prints the screen and the
 * files under FLAGPS_BD. Run with: mvn -q test -Dtest=FlexXGPSLauncher
 * With -Dconect=http://127.0.0.1:PORT/ the user then points STR_CONECT in CONFIG.TXT at that
 * server, and with -Dtoques=N taps the button N times, waiting for each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class FlexXGPSLauncher {

    @Test
    public void start() throws Exception {
        FlexXGPSConfig screen = Phone.openScreen();
        show(screen);
        if (System.getProperty("conect") != null)
            Phone.write("CONFIG.TXT", Phone.read("CONFIG.TXT").replaceAll("STR_CONECT=[^\r]*", "STR_CONECT=" + System.getProperty("conect")));
        for (int tap = 1; tap <= Integer.getInteger("toques", 0); tap++) {
            System.out.println("-- Toque " + tap);
            Phone.awaitThreads(() -> screen.findViewById(R.id.salvar).performClick());
            show(screen);
        }
        System.out.println("CONFIG.TXT:\n" + Phone.read("CONFIG.TXT"));
        print(Phone.file(""), "");
    }

    private static void show(FlexXGPSConfig screen) {
        System.out.println("Titulo:   " + ((TextView) screen.findViewById(R.id.myTitle)).getText());
        System.out.println("IMEI:     " + ((TextView) screen.findViewById(R.id.imei)).getText());
        System.out.println("Empresa:  " + ((TextView) screen.findViewById(R.id.empresa)).getText());
        System.out.println("Vendedor: " + ((TextView) screen.findViewById(R.id.vendedor)).getText());
        System.out.println("Botao:    " + ((TextView) screen.findViewById(R.id.salvar)).getText());
    }

    private static void print(File file, String indent) {
        System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                print(child, indent + "  ");
    }
}
