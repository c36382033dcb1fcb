/*
 * Tests the app's two HTTP senders against the tracking server the test starts: ServerApi's
 * postData and postDataUtf8, and the multipart HttpClient's postForm and postFormUtf8. Each test
 * posts fields, checks the reply text, then reads back what the server stored under the device's
 * folder. A failed connection must give null.
 */
package flag.flexxgps.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    @After
    public void stopStandIn() {
        Phone.stop();
    }

    @Test
    public void postDataSendsTheFieldsInItsCharsetAndReturnsTheReply() throws Exception {
        // The line uses the seven-field id|seller|company|... layout that TrackingServer.device
        // reads. The server answers ERRO unless the posted IdEmp equals the company field, so
        // every post here sends E2.
        String url = Phone.standIn(Phone.ID + "|V9|E2|5|300|20|x");

        // The characters =, &, + and % must survive form encoding, and the server turns [#] into a
        // newline.
        assertEquals("OK", new ServerApi(url + "tracking_pedidos_android.php").postData("E2", "V9", "Versao(1.0)", Phone.ID, "S\u00e3o a=b&c+d%[#]"));
        assertEquals("OK", new ServerApi(url + "tracking_pedidos_android.php").postDataUtf8("E2", "V9", "Versao(1.0)", Phone.ID, "S\u00e3o[#]"));
        // Both posts append to one file. postData sends ã as one byte. postDataUtf8 sends its two
        // UTF-8 bytes, which the server keeps byte for byte, so they read back as two characters.
        assertEquals("S\u00e3o a=b&c+d%\nS\u00c3\u00a3o\n", Phone.read(new File(Phone.data, Phone.ID + "/tracking_pedidos_android.txt")));
        // For photos the third argument names the stored file, and the Base64 body is written
        // decoded.
        assertEquals("OK", new ServerApi(url + "tracking_fotos_android.php").postData("E2", "V9", "FOTO.jpg", Phone.ID, "YWJj"));
        assertEquals("abc", Phone.read(new File(Phone.data, Phone.ID + "/FOTO.jpg")));
        // null, not an exception, is expected when nothing answers at the address.
        assertNull(new ServerApi("http://127.0.0.1:1/tracking_pedidos_android.php").postData("E2", "V9", "", Phone.ID, ""));
    }

    @Test
    public void multipartClientSendsTheSameFieldsAsParts() throws Exception {
        String url = Phone.standIn(Phone.ID + "|V9|E2|5|300|20|x") + "tracking_pedidos_android.php";
        // The keys must be the field names the server reads: IdEmp, Imei, dados and Versao.
        Map<String, String> params = new HashMap<String, String>();
        params.put("IdEmp", "E2");
        params.put("IdVendedor", "V9");
        params.put("Versao", "Versao(1.0)");
        params.put("Imei", Phone.ID);
        params.put("dados", "a=b&c[#]");

        assertEquals("OK", HttpClient.create(HttpClient.TYPE_POST_MULTIPART).postForm(url, params));
        params.put("dados", "S\u00e3o[#]");
        assertEquals("OK", HttpClient.create(HttpClient.TYPE_POST_MULTIPART).postFormUtf8(url, params));
        // As in the form test, the UTF-8 variant stores ã as two bytes.
        assertEquals("a=b&c\nS\u00c3\u00a3o\n", Phone.read(new File(Phone.data, Phone.ID + "/tracking_pedidos_android.txt")));
        assertNull(HttpClient.create(HttpClient.TYPE_POST_MULTIPART).postForm("http://127.0.0.1:1/x.php", params));
    }
}
