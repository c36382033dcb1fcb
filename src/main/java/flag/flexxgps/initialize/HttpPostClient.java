/*
 * Sends form parameters as an HTTP POST body and returns the server's reply as a string. postForm
 * and postFormUtf8 build the query with buildQuery in one charset, send its bytes with the
 * matching private post method, then read the reply through readString and readBytes. Any failure
 * is logged and turns into a null result.
 */
package flag.flexxgps.initialize;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class HttpPostClient extends HttpClient {
	
	/**
	 * The query goes in the request body; the URL is used as given, and the "?" in the log line
	 * only joins the two for display. The body bytes are Latin-1, matching the encoding buildQuery
	 * used.
	 */
	private String postLatin1(String url, String query) throws IOException {
		Log.i("flexxgpsEnvia", "Http.doPost: " + url + "?" + query);
	         
		URL u = new URL(url);
		HttpURLConnection con = (HttpURLConnection) u.openConnection();
		con.setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);
		con.connect();
		          
		OutputStream out = con.getOutputStream();          
		          
		byte[] bytes = query.getBytes("ISO-8859-1");          
		          
		out.write(bytes);          
		out.flush();         
		out.close();         
		          
		InputStream is = con.getInputStream();
		String ret = readString(is);         
		          
		con.disconnect();
		 
		Log.i("flexxgpsEnvia", "Retorno: " + ret); 
		          
		return ret; 
	} 
	 	 
	 /**
	  * Differs from postLatin1 only in sending the body bytes as UTF-8.
	  */
	 private String postUtf8(String url, String query) throws IOException {
	 	Log.i("flexxgpsEnvia", "Http.doPost: " + url + "?" + query);
	         
	 	URL u = new URL(url);
	 	HttpURLConnection con = (HttpURLConnection) u.openConnection();
	 	con.setRequestMethod("POST");
	 	con.setDoInput(true);
	 	con.setDoOutput(true);
	 	con.connect();
	 	          
	 	OutputStream out = con.getOutputStream();          
	 	          
	 	byte[] bytes = query.getBytes("UTF8");          
	 	          
	 	out.write(bytes);          
	 	out.flush();         
	 	out.close();         
	 	          
	 	InputStream is = con.getInputStream();
	 	String ret = readString(is);         
	 	          
	 	con.disconnect();
	 	 
	 	Log.i("flexxgpsEnvia", "Retorno: " + ret); 

	 	return ret; 
	 }
	 	 
	 /**
	  * Joins name=value pairs with '&' in HashMap order, which is not fixed; {Imei=1, Versao=2}
	  * may give "Imei=1&Versao=2" or the reverse. Each value is URL-encoded in the given charset.
	  * A null or empty map returns null, and a null value throws.
	  */
	 private String buildQuery(Map<?, ?> params, String charset) throws IOException { 
	 	String query = null; 

	 	if(params == null || params.size() == 0) 
	 		return query; 
	 	         
	 	// Keys are cast to String, so a non-String key throws when it is read. Names are sent
	 	// without URL encoding; only values are encoded.
	 	for(Iterator<String> it = (Iterator<String>) params.keySet().iterator(); 
	 			it.hasNext();) { 
	 		String name = it.next(); 
	 		String val = params.get(name).toString(); 
	 			         
	 		// On the first pair query is still null and becomes "", so no leading '&' is produced.
	 		query = (query == null) ? "" : query + "&";
	 		query += name + "=" + URLEncoder.encode(val, charset); 
	 	} 
	 	 
	 	return query; 
	 } 
	 	 
	 private byte[] readBytes(InputStream is) throws IOException { 
	 	ByteArrayOutputStream bo = new ByteArrayOutputStream();

	 	byte[] buffer = null;

	 	try {

			buffer = new byte[1024]; 
			int c; 
			// The loop stops at end of stream (-1) and also on a read of 0 bytes.
			while((c = is.read(buffer)) > 0) { 
				Log.i("flexxgpsEnvia", "Lendo Byte: " + buffer + " Tamanho: " + c);
				bo.write(buffer, 0, c); 
	 	 	}
	 	 	// The finally block still closes both streams before this value is returned.
	 	 	return bo.toByteArray();
 		} catch(Exception e) {
 			// A failed read yields null
 		} finally { 
 			bo.close();
 			is.close();
 		} 
 			     
 		return null; 
	} 
	 	 
	private String readString(InputStream is) throws IOException { 
		byte[] bytes = readBytes(is); 
		 
		// Decodes the reply with the platform default charset, whatever charset the request used.
		String ret = new String(bytes); 
		Log.i("flexxgpsEnvia", "Http.readString: " + ret);
		return ret; 	 
   } 
	         
	@Override 
	public String postForm(String url, Map<?, ?> params) 
	{
		// Stays null when anything fails, including a null query from an empty map.
		String ret = null; 
		         
		try  
		{  
			String query = buildQuery(params, "ISO-8859-1"); 
			ret = postLatin1(url, query); 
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
			String query = buildQuery(params, "UTF-8"); 
			ret = postUtf8(url, query); 
		} catch(Exception e) {
			Log.i("flexxgpsEnvia", e.getMessage(), e);
		} 
		         
		return ret; 
	}
}
