/*
 * Checks what the app writes to files when system broadcasts arrive. A battery change writes the
 * level to BATERIA.TXT, and destroying the battery service logs an end line. A connectivity change
 * writes to LOGS/LOGS.TXT, and a shutdown adds a record to ENVIAR_GPS/ENVIAR.TXT. Tests empty the
 * log first, so their regexes match the whole file.
 */
package flag.flexxgps.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Battery, connectivity and shutdown: what the system broadcasts to the app. */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastsTest {

    private static void broadcast(Intent intent) {
        // setPackage limits delivery to the app's own receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage("flag.flexxgps.initialize"));
        // Idling the main looper runs the queued receivers before the assertions read the files.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryLevelIsKeptInBateriaTxt() {
        Phone.write("LOGS/LOGS.TXT", "");
        // The battery receiver can only get the broadcasts below while this started service is
        // alive.
        ServiceController<FlexXGPSBattery> battery = Robolectric.buildService(FlexXGPSBattery.class, new Intent("BUSCAR_NIVEL_BATERIA")).create().startCommand(0, 1);

        // Each change overwrites the file with the bare level, so 8 is stored as "8", not "08".
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        assertEquals("57", Phone.read("BATERIA.TXT"));
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 8));
        assertEquals("8", Phone.read("BATERIA.TXT"));
        battery.destroy();
        assertTrue(Phone.read("LOGS/LOGS.TXT").endsWith(" - Servico FlexXGPSBattery Finalizado...\r\n"));
    }

    @Test
    public void connectivityChangeIsLoggedWithTheNetworkType() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Phone.write("LOGS/LOGS.TXT", "");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With an active network, two CRLF-ended lines are expected: the change message, then the
        // network's type name.
        assertTrue(Phone.read("LOGS/LOGS.TXT").matches("[^\n]* - As conexoes foram alteradas pelo Usuario\r\n[^\n]* - "
                + connectivity.getActiveNetworkInfo().getTypeName() + "\r\n"));

        // With no active network, only the first line may appear.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Phone.write("LOGS/LOGS.TXT", "");
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Phone.read("LOGS/LOGS.TXT").matches("[^\n]* - As conexoes foram alteradas pelo Usuario\r\n"));
    }

    @Test
    public void shutdownAppendsTheLastPositionAsAnSRecord() {
        // Points the app at an address where nothing answers.
        Phone.config("http://127.0.0.1:1/", "E2", "V9", "x");
        Phone.write("LOGS/LOGS.TXT", "");
        Phone.write("POSATUAL.TXT", "20261216;101010;-23,5;-46,6;36;;");
        Phone.write("BATERIA.TXT", "57");
        // A queued record already ends with "|", so new records must be appended after it.
        Phone.write("ENVIAR_GPS/ENVIAR.TXT", "20261216;101000;-23,5;-46,6;36;1;57;A|");
        // The first shutdown copies -23,5;-46,6;36 from POSATUAL.TXT, then adds 0, the battery 57
        // and type S. After BATERIA.TXT is deleted, the second shutdown writes battery 0.
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Phone.file("BATERIA.TXT").delete();
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));

        // The regex accepts any eight-digit date and six-digit time in the new records. The file
        // text is the failure message.
        assertTrue(Phone.read("ENVIAR_GPS/ENVIAR.TXT"), Phone.read("ENVIAR_GPS/ENVIAR.TXT").matches(
                "20261216;101000;-23,5;-46,6;36;1;57;A\\|\\d{8};\\d{6};-23,5;-46,6;36;0;57;S\\|\\d{8};\\d{6};-23,5;-46,6;36;0;0;S\\|"));
    }
}
