package flag.flexxgps.initialize;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the phone does when the user first opens it, and prints the screen and the
 * files under FLAGPS_BD. Run with: mvn -q test -Dtest=FlexXGPSLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class FlexXGPSLauncher {

    @Test
    public void start() {
        FlexXGPSConfig screen = Phone.openScreen();

        System.out.println("Titulo:   " + ((TextView) screen.findViewById(R.id.myTitle)).getText());
        System.out.println("IMEI:     " + ((TextView) screen.findViewById(R.id.imei)).getText());
        System.out.println("Empresa:  " + ((TextView) screen.findViewById(R.id.empresa)).getText());
        System.out.println("Vendedor: " + ((TextView) screen.findViewById(R.id.vendedor)).getText());
        System.out.println("Botao:    " + ((TextView) screen.findViewById(R.id.salvar)).getText());
        print(Phone.file(""), "");
    }

    private static void print(File file, String indent) {
        System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                print(child, indent + "  ");
    }
}
