/*
 * Wraps a fixed server URL and sends one record's company, seller, version, IMEI and data fields
 * as a form POST, returning the reply text or null on failure.
 */
package flag.flexxgps.initialize;

import java.util.HashMap;
import java.util.Map;

public class ServerApi {
	
	private final String url; 
	
	public ServerApi(String url) {
		this.url = url;   
	}  
	
    public String postData(String idEmp, String idVendedor, String versao, 
    		   String imei, String dados) {  
    	
    	// A HashMap does not fix the order of the parameters in the sent body.
    	Map<String, String> params = new HashMap<String, String>();  
    	params.put("IdEmp", idEmp);  
    	params.put("IdVendedor", idVendedor);  
    	params.put("Versao", versao);  
    	params.put("Imei", imei);  
    	params.put("dados", dados);   
        
        return HttpClient.create(HttpClient.TYPE_POST).postForm(url, params);  
    }  
    
    /**
     * Same request as postData, but the values are URL-encoded and sent as UTF-8 instead of
     * Latin-1.
     */
    public String postDataUtf8(String idEmp, String idVendedor, String versao, 
 		   String imei, String dados) {  
 	
     	Map<String, String> params = new HashMap<String, String>();  
     	params.put("IdEmp", idEmp);  
     	params.put("IdVendedor", idVendedor);  
     	params.put("Versao", versao);  
     	params.put("Imei", imei);  
     	params.put("dados", dados);   
         
         return HttpClient.create(HttpClient.TYPE_POST).postFormUtf8(url, params);  
     }  
}
