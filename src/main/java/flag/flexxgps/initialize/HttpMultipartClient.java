/*
 * Posts a map of fields to a URL as one multipart/form-data request over HttpURLConnection and
 * returns the whole response body as a string. postMultipart writes the body that buildBody makes,
 * then reads the answer, and both steps use the same charset. postForm sends with ISO-8859-1 and
 * postFormUtf8 with UTF-8. Both catch any failure, log it and return null, so callers must check
 * for null.
 */
package flag.flexxgps.initialize;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends the same name=value fields as HttpPostClient, each as one multipart/form-data part.
 */
public class HttpMultipartClient extends HttpClient {

	/**
	 * The header at connection time and every part delimiter in buildBody use this one value, so
	 * the two always agree.
	 */
	private static final String BOUNDARY = "FlexXGPSBoundary";

	private String postMultipart(String url, Map<?, ?> params, String charset) throws IOException {
		Log.i("flexxgpsEnvia", "Http.doPostMultipart: " + url);

		URL u = new URL(url);
		HttpURLConnection con = (HttpURLConnection) u.openConnection();
		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);
		// The charset named here is the one getBytes uses to encode the body and the one used to
		// decode the response.
		con.setRequestProperty("Content-Type", "multipart/form-data; charset=" + charset + "; boundary=" + BOUNDARY);
		con.connect();

		OutputStream out = con.getOutputStream();

		out.write(buildBody(params).getBytes(charset));
		out.flush();
		out.close();

		// getInputStream throws on 4xx and 5xx responses, which postForm turns into a null result.
		InputStream is = con.getInputStream();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int c;
			// Reads until read returns -1 at end of stream, copying only the c bytes each call
			// filled.
			while((c = is.read(buffer)) > 0) {
				bo.write(buffer, 0, c);
			}
		} finally {
			is.close();
		}

		con.disconnect();

		// The response is decoded with the request's charset.
		String ret = new String(bo.toByteArray(), charset);
		Log.i("flexxgpsEnvia", "Retorno: " + ret);

		return ret;
	}

	/**
	 * One part per field, in HashMap order. A null value throws.
	 */
	private String buildBody(Map<?, ?> params) {
		StringBuilder body = new StringBuilder();

		for(Iterator<?> it = params.keySet().iterator(); it.hasNext();) {
			// A key that is not a String throws ClassCastException here, which postForm catches
			// and turns into null.
			String name = (String) it.next();
			// Example: {a=1} gives "--FlexXGPSBoundary\r\nContent-Disposition: form-data;
			// name=\"a\"\r\n\r\n1\r\n" followed by the closing line.
			body.append("--" + BOUNDARY + "\r\n");
			body.append("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
			body.append(params.get(name).toString() + "\r\n");
		}
		// The closing delimiter carries the extra trailing "--". It is written even for an empty
		// map, so the body is then only this line.
		body.append("--" + BOUNDARY + "--\r\n");

		return body.toString();
	}

	/**
	 * Any failure is logged and returns null instead of throwing.
	 */
	@Override
	public String postForm(String url, Map<?, ?> params)
	{
		String ret = null;

		try
		{
			ret = postMultipart(url, params, "ISO-8859-1");
		} catch(Exception e) {
			Log.i("flexxgpsEnvia", e.getMessage(), e);
		}

		return ret;
	}

	@Override
	public String postFormUtf8(String url, Map<?, ?> params)
	{
		String ret = null;

		try
		{
			ret = postMultipart(url, params, "UTF-8");
		} catch(Exception e) {
			Log.i("flexxgpsEnvia", e.getMessage(), e);
		}

		return ret;
	}
}
