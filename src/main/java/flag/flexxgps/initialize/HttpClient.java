/*
 * Picks an HTTP form-posting implementation from an integer type code.
 */
package flag.flexxgps.initialize;

import java.util.Map;

public abstract class HttpClient { 
	
	 public static final int TYPE_POST = 1;    
	 public static final int TYPE_POST_MULTIPART = 2; 
	 
	 public abstract String postForm(String url, Map<?, ?> params);
	 public abstract String postFormUtf8(String url, Map<?, ?> params);
	 
	 public static HttpClient create(int type) {  
		 switch(type) {  
		 case TYPE_POST:             
			 return new HttpPostClient();  
	     case TYPE_POST_MULTIPART:  
	    	 return new HttpMultipartClient();           
	 	}   
	         
	 	// Any type code other than TYPE_POST_MULTIPART, including unknown ones, yields the plain
	 	// POST client.
	 	return new HttpPostClient(); 
	 } 
	 	 
	 }
