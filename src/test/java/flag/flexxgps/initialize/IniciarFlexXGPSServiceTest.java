/*
 * Robolectric tests of IniciarFlexXGPSService creation. The service runs in the foreground on
 * channel my_channel_01 and schedules repeating alarms, each an intent action with an interval and
 * a service that action resolves to. The GPS alarms repeat every 30000 ms, and
 * BUSCAR_NIVEL_BATERIA and ENVIAR_DADOS every TEMPO_TRANS × 1000 ms. With TEMPO_TRANS=200 the
 * service empties the four queue folders and skips the Google alarm.
 */
package flag.flexxgps.initialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class IniciarFlexXGPSServiceTest {

    private IniciarFlexXGPSService service;

    /** Creates the service with that TEMPO_TRANS; gives each alarm's action its interval and the service it resolves to. */
    private Map<String, String> start(String tempoTrans) {
        Application app = Phone.setUp();
        Phone.config("http://127.0.0.1:1/", "E2", "V9", "x");
        Phone.write("CONFIG.TXT", Phone.read("CONFIG.TXT").replace("TEMPO_TRANS=300", "TEMPO_TRANS=" + tempoTrans));
        service = Robolectric.buildService(IniciarFlexXGPSService.class).create().get();

        // A TreeMap sorts by action, so the map's toString is the same on every run.
        Map<String, String> alarms = new TreeMap<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
            // "-" marks an alarm whose intent resolves to no service.
            alarms.put(intent.getAction(), alarm.interval + " " + (target == null ? "-" : target.serviceInfo.name));
        }
        return alarms;
    }

    @Test
    public void runsInTheForegroundAndSchedulesTheAlarms() {
        Map<String, String> alarms = start("300");

        assertEquals("my_channel_01", shadowOf(service).getLastForegroundNotification().getChannelId());
        int icon = service.getApplicationInfo().icon;
        assertNotEquals(0, icon);
        assertNotNull(service.getDrawable(icon));
        // TEMPO_TRANS=300 gives 300 × 1000 = 300000 ms for the battery and transport alarms.
        // BUSCA_DADOS_DEVICE is scheduled with interval 0.
        assertEquals("{BUSCAR_COORDENADAS_GPS=30000 flag.flexxgps.initialize.FlexXGPSTracking, "
                + "BUSCAR_COORDENADAS_GPS_GOOGLE=30000 -, BUSCAR_NIVEL_BATERIA=300000 flag.flexxgps.initialize.FlexXGPSBattery, "
                + "BUSCA_DADOS_DEVICE=0 -, ENVIAR_DADOS=300000 flag.flexxgps.initialize.FlexXGPSTransport}", alarms.toString());
    }

    @Test
    public void tempoTrans200EmptiesTheQueuesAndSkipsTheGoogleAlarm() {
        String[] queues = {"ENVIAR_GPS", "ENVIADOS_GPS", "ENVIAR", "ENVIADOS"};
        // One file in each queue before the service starts, so the test can see that every queue
        // is emptied.
        for (String queue : queues)
            Phone.write(queue + "/ENVIAR1.TXT", "x|");
        Map<String, String> alarms = start("200");

        assertEquals("[BUSCAR_COORDENADAS_GPS, BUSCAR_NIVEL_BATERIA, BUSCA_DADOS_DEVICE, ENVIAR_DADOS]", alarms.keySet().toString());
        for (String queue : queues)
            assertArrayEquals(queue, new String[0], Phone.file(queue).list());
    }
}
