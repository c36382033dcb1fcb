package flag.flexxgps.initialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlexXGPSConfigTest {

    @Test
    public void firstRunWritesDefaultsAndShowsThem() {
        FlexXGPSConfig screen = Phone.openScreen();

        assertEquals("FlexXGPS - Versao: 1.0", text(screen, R.id.myTitle));
        assertEquals("IMEI=" + Phone.ID + "\r\nID_VEND=x\r\nID_EMP=x\r\nTEMPO_LEITURA=5\r\nTEMPO_LEITURA_DIST=20\r\n"
                + "TEMPO_TRANS=300\r\nSTR_CONECT=http://tracking.example/\r\nSISTEMA_FORCA=\r\n"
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

    @Test
    public void withoutPhonePermissionAsksAndLoadsOnGrant() {
        Phone.setUp();
        FlexXGPSConfig screen = Robolectric.buildActivity(FlexXGPSConfig.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals("", text(screen, R.id.imei));
        assertTrue(!Phone.file("CONFIG.TXT").exists());

        Phone.grant(request.requestedPermissions);
        screen.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals(Phone.ID, text(screen, R.id.imei));
        assertEquals("x", text(screen, R.id.vendedor));
    }

    static String text(FlexXGPSConfig screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
