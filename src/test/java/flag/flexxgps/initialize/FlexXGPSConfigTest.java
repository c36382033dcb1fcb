/*
 * Robolectric tests of the FlexXGPSConfig screen. They cover the first run, the phone-permission
 * request, and fetching a device's data from a local TrackingServer with the button. They also
 * cover saving on a second tap, the no-network warning, and the back-press dialog that starts
 * IniciarFlexXGPSService or asks for background location first. Tests that start a server leave it
 * in the static Phone.server, and @After stops it so no server outlives its test.
 */
package flag.flexxgps.initialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlexXGPSConfigTest {

    @Test
    public void firstRunWritesDefaultsAndShowsThem() {
        // Phone.openScreen grants the three permissions the screen asks for before creating it.
        FlexXGPSConfig screen = Phone.openScreen();

        assertEquals("FlexXGPS - Versao: 1.0", text(screen, R.id.myTitle));
        // Keys are in a fixed order and separated by CRLF, with no line break after the last key,
        // MOTORISTA=.
        assertEquals("IMEI=" + Phone.ID + "\r\nID_VEND=x\r\nID_EMP=x\r\nTEMPO_LEITURA=5\r\nTEMPO_LEITURA_DIST=20\r\n"
                + "TEMPO_TRANS=300\r\nSTR_CONECT=https://tracking.example/\r\nSISTEMA_FORCA=\r\n"
                + "SISTEMA_FORCA_PATH=\r\nHOT_HOST_PATH=\r\nMOTORISTA=", Phone.read("CONFIG.TXT"));
        assertTrue(Phone.file("LOGS/LOGS.TXT").exists());
        for (String folder : new String[] {"ENVIAR", "ENVIAR_GPS", "ENVIADOS", "ENVIADOS_GPS", "IMAGEM", "IMG_ENVIADAS", "MENSAGEM/LIDOS"})
            assertTrue(folder, Phone.file(folder).isDirectory());
        assertEquals("Reinicie o Dispositivo para iniciar a Aplicacao.", ShadowToast.getTextOfLatestToast());
        assertEquals(Phone.ID, text(screen, R.id.imei));
        assertEquals("x", text(screen, R.id.empresa));
        assertEquals("x", text(screen, R.id.vendedor));
        assertEquals("Atualizar", text(screen, R.id.salvar));
    }

    /**
     * Without a granted phone permission the screen asks for all three permissions under request
     * code 0. It loads nothing, and writes no CONFIG.TXT, until the result arrives.
     */
    @Test
    public void withoutPhonePermissionAsksAndLoadsOnGrant() {
        // As after an earlier denial: the request is still made.
        shadowOf(Phone.setUp().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // Built directly instead of through Phone.screen so that no permission is granted
        // beforehand.
        FlexXGPSConfig screen = Robolectric.buildActivity(FlexXGPSConfig.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals("", text(screen, R.id.imei));
        assertFalse(Phone.file("CONFIG.TXT").exists());

        // Granting first makes the shadow's permission state match the GRANTED results passed to
        // onRequestPermissionsResult.
        Phone.grant(request.requestedPermissions);
        screen.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(Phone.ID, text(screen, R.id.imei));
        assertEquals("x", text(screen, R.id.vendedor));
    }

    @After
    public void stopStandIn() {
        // Does nothing when no server was started.
        Phone.stop();
    }

    /** The screen of a phone whose CONFIG.TXT points at the stand-in, after a tap on the button. */
    private FlexXGPSConfig fetch(String... devices) throws Exception {
        // The fetch starts from CONFIG.TXT with "x" as company and seller and the local server's
        // URL as STR_CONECT.
        Phone.config(Phone.standIn(devices), "x", "x", "");
        FlexXGPSConfig screen = Phone.openScreen();
        // A queued position file, so each test can see whether a fetch emptied ENVIAR_GPS.
        Phone.write("ENVIAR_GPS/ENVIAR10.TXT", "queued|");
        // awaitThreads joins the new "Thread-" threads the click starts, then idles the main
        // looper so the UI updates they post are applied before the asserts.
        Phone.awaitThreads(() -> screen.findViewById(R.id.salvar).performClick());
        return screen;
    }

    @Test
    public void fetchShowsRegisteredDeviceAndEmptiesQueues() throws Exception {
        // This devices.txt line matches Phone.ID. Its second field fills vendedor, its third fills
        // empresa, and the button turns to "Salvar".
        FlexXGPSConfig screen = fetch(Phone.ID + "|V9|E2|7|200|30|D5");

        assertEquals(Phone.ID, text(screen, R.id.imei));
        assertEquals("E2", text(screen, R.id.empresa));
        assertEquals("V9", text(screen, R.id.vendedor));
        assertEquals("Salvar", text(screen, R.id.salvar));
        assertFalse(Phone.file("ENVIAR_GPS/ENVIAR10.TXT").exists());
    }

    @Test
    public void fetchOfUnknownDeviceOnlyShowsX() throws Exception {
        // The line's first field is not Phone.ID, so nothing is taken from the server, the button
        // stays "Atualizar" and the queued file is kept.
        FlexXGPSConfig screen = fetch("otherdevice|V1|E1|5|300|20|x");

        assertEquals("x", text(screen, R.id.empresa));
        assertEquals("x", text(screen, R.id.vendedor));
        assertEquals("Atualizar", text(screen, R.id.salvar));
        assertTrue(Phone.file("ENVIAR_GPS/ENVIAR10.TXT").exists());
    }

    @Test
    public void secondTapSavesTheAnswer() throws Exception {
        FlexXGPSConfig screen = fetch(Phone.ID + "|V9|E2|7|200|30|D5");
        // Not wrapped in awaitThreads: the asserts expect the save to finish on the calling
        // thread.
        screen.findViewById(R.id.salvar).performClick();

        // Mapping of "ID|V9|E2|7|200|30|D5": V9 goes to ID_VEND, E2 to ID_EMP, 7 to TEMPO_LEITURA,
        // 200 to TEMPO_TRANS, 30 to TEMPO_LEITURA_DIST and D5 to MOTORISTA. STR_CONECT keeps the
        // server URL.
        assertEquals("IMEI=" + Phone.ID + "\r\nID_VEND=V9\r\nID_EMP=E2\r\nTEMPO_LEITURA=7\r\nTEMPO_LEITURA_DIST=30\r\n"
                + "TEMPO_TRANS=200\r\nSTR_CONECT=http://127.0.0.1:" + Phone.server.getAddress().getPort() + "/\r\n"
                + "SISTEMA_FORCA=\r\nSISTEMA_FORCA_PATH=\r\nHOT_HOST_PATH=\r\nMOTORISTA=D5", Phone.read("CONFIG.TXT"));
        // The log holds exactly one line: a prefix with no newline, then " - Configuracao Alterada
        // pelo Usuario" and CRLF.
        assertTrue(Phone.read("LOGS/LOGS.TXT").matches("[^\n]* - Configuracao Alterada pelo Usuario\r\n"));
        assertEquals("Configuracao Gravada com Sucesso", ShadowToast.getTextOfLatestToast());
        assertEquals("Atualizar", text(screen, R.id.salvar));
    }

    @Test
    public void secondTapWithEmptySellerSavesNothing() throws Exception {
        // Two adjacent pipes leave the seller field empty.
        FlexXGPSConfig screen = fetch(Phone.ID + "||E2|7|200|30|D5");
        // Taken after the fetch, so the check proves the second tap wrote nothing.
        String before = Phone.read("CONFIG.TXT");
        screen.findViewById(R.id.salvar).performClick();

        assertEquals("Dispositivo nao registrado.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, Phone.read("CONFIG.TXT"));
    }

    @Test
    public void tapWithoutNetworkLogsAndWarns() {
        FlexXGPSConfig screen = Phone.openScreen();
        // With no active network, the tap itself logs and toasts without contacting any server.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.salvar).performClick();

        assertTrue(Phone.read("LOGS/LOGS.TXT").contains("Nao foi detectada conexao com a internet..."));
        assertEquals("Nao foi detectada conexao com a internet. Tente reiniciar o aparelho.", ShadowToast.getTextOfLatestToast());
    }

    /** Back on the screen, then a button of the dialog that it shows. */
    private ActivityController<FlexXGPSConfig> leave(int button) {
        // Phone.screen returns the controller, so tests can later destroy the activity.
        ActivityController<FlexXGPSConfig> controller = Phone.screen();
        controller.get().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Atenção", shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        // Runs what the button click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String startedService(FlexXGPSConfig screen) {
        Intent started = shadowOf(screen).getNextStartedService();
        // Each call takes the next recorded start, so a second call returning null proves the
        // service was started only once.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void simLeavesTheScreenAndStartsTrackingOnce() {
        // With background location already granted, "Sim" finishes the screen at once and asks for
        // nothing.
        Phone.grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityController<FlexXGPSConfig> controller = leave(AlertDialog.BUTTON_POSITIVE);
        FlexXGPSConfig screen = controller.get();

        assertTrue(screen.isFinishing());
        // The started service is checked after destroy, so a start made during teardown is counted
        // too.
        controller.destroy();
        assertEquals(IniciarFlexXGPSService.class.getName(), startedService(screen));
        assertNull(startedService(screen));
    }

    /** Sim without background location: the screen stays open for the request (code 1) and its answer. */
    private ActivityController<FlexXGPSConfig> ask(int answer) {
        // ACCESS_BACKGROUND_LOCATION is not granted here, so the positive button leads to request
        // code 1 instead of finishing.
        ActivityController<FlexXGPSConfig> controller = leave(AlertDialog.BUTTON_POSITIVE);
        FlexXGPSConfig screen = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();

        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
        assertFalse(screen.isFinishing());
        // On a grant, the shadow state is updated first so it agrees with the result passed in.
        if (answer == PackageManager.PERMISSION_GRANTED)
            Phone.grant(request.requestedPermissions);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {answer});
        return controller;
    }

    @Test
    public void simWithoutBackgroundLocationAsksAndStartsTrackingOnGrant() {
        ActivityController<FlexXGPSConfig> controller = ask(PackageManager.PERMISSION_GRANTED);

        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertEquals(IniciarFlexXGPSService.class.getName(), startedService(controller.get()));
        assertNull(startedService(controller.get()));
    }

    @Test
    public void aDeniedBackgroundLocationStartsNothing() {
        // With a denial the screen stays open, and even after destroy no service start is
        // recorded.
        ActivityController<FlexXGPSConfig> controller = ask(PackageManager.PERMISSION_DENIED);

        assertFalse(controller.get().isFinishing());
        controller.destroy();
        assertNull(startedService(controller.get()));
    }

    @Test
    public void naoKeepsTheScreenOpen() {
        // The negative button closes only the dialog.
        FlexXGPSConfig screen = leave(AlertDialog.BUTTON_NEGATIVE).get();

        assertFalse(screen.isFinishing());
        assertNull(startedService(screen));
    }

    static String text(FlexXGPSConfig screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
