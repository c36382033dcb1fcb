/*
 * Robolectric tests of the FlexXGPSTransport service started by the ENVIAR_DADOS intent. Each test
 * queues a position file, an order file and a photo, then runs the service against a
 * TrackingServer that stores what it receives under Phone.data/<device id>/. When the server
 * answers OK, the queued files move to their ENVIADOS folders; otherwise they stay. @After stops
 * the server held in the static Phone.server.
 */
package flag.flexxgps.initialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlexXGPSTransportTest {

    /**
     * Two records, each ending in a pipe.
     */
    private static final String POSITIONS = "20261216;101010;-23,5;-46,6;36;Versao(1.0);57;N|20261216;101040;-23,6;-46,7;0;Versao(1.0);57;N|";

    /** A phone with CONFIG.TXT pointing at the stand-in, and a position file, an order file and a photo queued. */
    private void queue(String company, String driver) throws Exception {
        Phone.setUp();
        Phone.grant(Manifest.permission.READ_PHONE_STATE);
        // The server's devices.txt line names company E2 and driver D5. The company and driver
        // written to CONFIG.TXT vary by test to pick the server's answer.
        Phone.config(Phone.standIn(Phone.ID + "|V9|E2|5|300|20|D5"), company, "V9", driver);
        Phone.write("ENVIAR_GPS/ENVIAR10.TXT", POSITIONS);
        Phone.write("ENVIAR/PEDIDO1.TXT", "P1;cliente 7\nP1;item 3;2\n");
        Phone.write("LOGS/LOGS.TXT", "");
        Phone.file("IMAGEM").mkdirs();
        // A real 8×8 JPEG, so ImageIO.read on the stored copy can prove the upload arrived intact.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", Phone.file("IMAGEM/FOTO1.jpg"));
        // The destination folders exist beforehand.
        for (String sent : new String[] {"ENVIADOS_GPS", "ENVIADOS", "IMG_ENVIADAS"})
            Phone.file(sent).mkdirs();
    }

    /** Starts the service as the ENVIAR_DADOS alarm does and waits for its upload threads. */
    private void send() throws InterruptedException {
        // awaitThreads waits for the upload threads named "Thread-" and then idles the main
        // looper.
        Phone.awaitThreads(() -> Robolectric.buildService(FlexXGPSTransport.class, new Intent("ENVIAR_DADOS")).create().startCommand(0, 1));
    }

    private static File stored(String name) {
        // With "" this is the device's own folder, which exists only once something has been
        // stored.
        return new File(Phone.data, Phone.ID + "/" + name);
    }

    @After
    public void stopStandIn() {
        Phone.stop();
    }

    @Test
    public void sendsEachQueueAndMovesWhatTheServerTook() throws Exception {
        queue("E2", "");
        send();

        // The server stores each record on its own line: every "|" becomes "|\n".
        assertEquals(POSITIONS.replace("|", "|\n"), Phone.read(stored("tracking_posicao_android.txt")));
        assertEquals("P1;cliente 7\nP1;item 3;2\n", Phone.read(stored("tracking_pedidos_android.txt")));
        assertNotNull(ImageIO.read(stored("FOTO1.jpg")));
        assertArrayEquals(new String[0], Phone.file("ENVIAR_GPS").list());
        assertArrayEquals(new String[0], Phone.file("ENVIAR").list());
        assertArrayEquals(new String[0], Phone.file("IMAGEM").list());
        // The moved file keeps its content under a new name.
        assertEquals(POSITIONS, Phone.read("ENVIADOS_GPS/" + Phone.file("ENVIADOS_GPS").list()[0]));
        assertEquals(1, Phone.file("ENVIADOS").list().length);
        // The photo moves under the name prefixed with "IMG".
        assertArrayEquals(new String[] {"IMGFOTO1.jpg"}, Phone.file("IMG_ENVIADAS").list());
    }

    @Test
    public void aDriverSendsToTheVehicleAndDeliveryEndpoints() throws Exception {
        // A driver other than "x" sends to the vehicle position and delivery endpoints instead of
        // the plain position endpoint.
        queue("E2", "D5");
        // Without the phone permission the IMEI of CONFIG.TXT is sent.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        send();

        assertTrue(stored("tracking_posicao_android_veiculo.txt").exists());
        assertTrue(stored("tracking_entregas_android.txt").exists());
        assertTrue(stored("FOTO1.jpg").exists());
        assertFalse(stored("tracking_posicao_android.txt").exists());
    }

    @Test
    public void anAnswerOtherThanOkLeavesTheFiles() throws Exception {
        // Company E7 differs from the server's E2, so the answer is not OK and every queued file
        // stays.
        queue("E7", "x");
        send();

        assertTrue(Phone.file("ENVIAR_GPS/ENVIAR10.TXT").exists());
        assertTrue(Phone.file("ENVIAR/PEDIDO1.TXT").exists());
        assertTrue(Phone.file("IMAGEM/FOTO1.jpg").exists());
        assertTrue(Phone.read("LOGS/LOGS.TXT").contains("Erro - resultado posicao"));
    }

    @Test
    public void lgMovesTheSentFileAndSendsTheLog() throws Exception {
        queue("E2", "x");
        stored("").mkdirs();
        // The PEDIR_LOG file in the device folder makes the run upload LOGS.TXT, and the run
        // removes the file.
        stored("PEDIR_LOG").createNewFile();
        send();

        assertArrayEquals(new String[0], Phone.file("ENVIAR_GPS").list());
        String moved = Phone.file("ENVIADOS_GPS").list()[0];
        // The moved file is renamed ENVIAR_ with today's yyyyMMdd_ date.
        assertTrue(moved, moved.startsWith("ENVIAR_" + new SimpleDateFormat("yyyyMMdd_").format(new Date())));
        assertEquals(POSITIONS, Phone.read("ENVIADOS_GPS/" + moved));
        assertTrue(Phone.read(stored("tracking_logs_android.txt")).contains("Servico de Transporte Iniciado..."));
        assertFalse(stored("PEDIR_LOG").exists());
    }

    @Test
    public void anUnregisteredDeviceSendsNothing() throws Exception {
        // Company "x" stops the run before anything is sent.
        queue("x", "x");
        send();

        assertFalse(stored("").exists());
        assertTrue(Phone.read("LOGS/LOGS.TXT").contains("Dispositivo nao registrado."));
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        queue("E2", "x");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send();

        assertFalse(stored("").exists());
        String log = Phone.read("LOGS/LOGS.TXT");
        assertTrue(log.contains("Nao foi detectada conexao com a internet..."));
        // No network logs only the connectivity message, not the airplane-mode one.
        assertFalse(log.contains("Modo Aviao Detectado..."));
        assertEquals("Nao foi detectada conexao com a internet. Tente reiniciar o aparelho.", ShadowToast.getTextOfLatestToast());
    }
}
