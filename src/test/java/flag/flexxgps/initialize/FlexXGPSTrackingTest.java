/*
 * Robolectric tests of the FlexXGPSTracking service started by the BUSCAR_COORDENADAS_GPS intent.
 * On start it writes a default CONFIG.TXT and the folders, and it asks both GPS and network
 * providers for updates based on TEMPO_LEITURA and TEMPO_LEITURA_DIST. Fixes that report an
 * accuracy are written to POSATUAL.TXT and to the current hour's ENVIAR_GPS file. Provider
 * switches add D and A records, and status changes are logged. track() fills the three fields, so
 * every test calls it first.
 */
package flag.flexxgps.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlexXGPSTrackingTest {

    private ServiceController<FlexXGPSTracking> controller;
    private FlexXGPSTracking service;
    private ShadowLocationManager gps;

    /** The service as the BUSCAR_COORDENADAS_GPS alarm starts it, on a phone whose screen made LOGS.TXT but no CONFIG.TXT. */
    private void track() {
        // Only the device id is set here; no CONFIG.TXT exists yet, so the service has to create
        // it.
        Application app = Phone.setUp();
        Phone.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Phone.write("LOGS/LOGS.TXT", "");
        // The 57 shows up as the battery field of every queued record.
        Phone.write("BATERIA.TXT", "57");
        controller = Robolectric.buildService(FlexXGPSTracking.class, new Intent("BUSCAR_COORDENADAS_GPS")).create().startCommand(0, 1);
        service = controller.get();
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Speed 10 m/s is recorded as 36, that is 10 × 3.6. Latitude -23.5 is written with a decimal
     * comma, as "-23,5".
     */
    private void deliver(boolean accurate) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.625);
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        // A Location with no setAccuracy call reports no accuracy, and the service records nothing
        // for such a fix.
        if (accurate)
            fix.setAccuracy(5);
        gps.simulateLocation(fix);
        // Runs the listener callbacks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String sendFile() {
        // Named by the current hour, for example "ENVIAR_GPS/ENVIAR14.TXT" at 14:05.
        return "ENVIAR_GPS/ENVIAR" + new SimpleDateFormat("HH").format(new Date()) + ".TXT";
    }

    @Test
    public void preparesStorageAndRecordsAnAccurateFix() {
        track();

        assertTrue(Phone.read("CONFIG.TXT").startsWith("IMEI=" + Phone.ID + "\r\nID_VEND=x\r\nID_EMP=x\r\nTEMPO_LEITURA=5\r\n"));
        assertFalse(Phone.file("CONFIG_TXT").exists());
        assertTrue(Phone.file("IMG_ENVIADAS").isDirectory());
        // TEMPO_LEITURA=5 becomes 5 × 1000 = 5000 ms, and TEMPO_LEITURA_DIST=20 becomes 20 m.
        assertEquals(5000, gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(20f, gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        assertEquals(1, gps.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        deliver(true);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(Phone.read("POSATUAL.TXT"), Phone.read("POSATUAL.TXT").matches(today + ";\\d{6};-23,5;-46,625;36;;"));
        // The queued record adds the version, the battery and the type N after the POSATUAL
        // fields, and it ends with a pipe.
        assertTrue(Phone.read(sendFile()), Phone.read(sendFile()).matches(today + ";\\d{6};-23,5;-46,625;36;Versao\\(1.0\\);57;N\\|"));

        // Destroying the service removes both location requests.
        controller.destroy();
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(gps.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void aBadIntervalIsLoggedAndTriedAgain() {
        // Written before track, which does not touch CONFIG.TXT, so the unparsable TEMPO_LEITURA
        // is read.
        Phone.config("http://127.0.0.1:1/", "x", "x", "");
        Phone.write("CONFIG.TXT", Phone.read("CONFIG.TXT").replace("TEMPO_LEITURA=5", "TEMPO_LEITURA=abc"));
        track();
        // A second start command, id 2, shows that the retry also requests nothing and logs
        // neither start message.
        controller.startCommand(0, 2);

        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("flexxgpsTracking")) {
            assertFalse(item.msg.equals("FlexXGPSTracking ativado..."));
            assertFalse(item.msg.equals("FlexXGPSTracking ja esta Ativo..."));
        }
    }

    @Test
    public void aFixWithoutAccuracyIsNotRecorded() {
        track();
        deliver(false);

        assertFalse(Phone.file(sendFile()).exists());
        assertFalse(Phone.file("POSATUAL.TXT").exists());
    }

    @Test
    public void gpsSwitchedOffAndOnWritesDAndARecords() {
        track();
        // The D and A records take their position from this POSATUAL line, since no fix has been
        // delivered.
        Phone.write("POSATUAL.TXT", "20261216;101010;-23,5;-46,6;36;;");
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();

        // The sixth field is 2 for the switch-off (type D) and 1 for the switch-on (type A), and
        // the records appear in that order.
        assertTrue(Phone.read(sendFile()), Phone.read(sendFile()).matches("\\d{8};\\d{6};-23,5;-46,6;36;2;57;D\\|\\d{8};\\d{6};-23,5;-46,6;36;1;57;A\\|"));
        assertTrue(Phone.read("LOGS/LOGS.TXT").contains("GPS Desativado pelo Usuario..."));
        assertTrue(Phone.read("LOGS/LOGS.TXT").contains("GPS Ativado pelo Usuario..."));
        // new String gives a separate instance, so the lookup has to compare the field name by
        // equals, not by identity.
        assertEquals("-23,5", new FileManager(service).readGpsField(Phone.file("POSATUAL.TXT").getPath(), new String("latitude")));
    }

    @Test
    public void gpsStatusChangesAreLogged() {
        track();
        service.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        assertTrue(Phone.read("LOGS/LOGS.TXT").endsWith(" - GPS fora de Servico...\r\n"));
        service.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        assertTrue(Phone.read("LOGS/LOGS.TXT").endsWith(" - GPS Disponivel...\r\n"));
        String log = Phone.read("LOGS/LOGS.TXT");
        // TEMPORARILY_UNAVAILABLE adds nothing to the log.
        service.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        assertEquals(log, Phone.read("LOGS/LOGS.TXT"));
    }
}
