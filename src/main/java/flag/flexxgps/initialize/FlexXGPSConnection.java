/*
 * Logs each broadcast this receiver gets as a user change of connections, then records the active
 * network's type. It appends lines to a log file through FileManager and writes the network kind
 * to logcat. Only when an active network exists but is not fully available and connected, and
 * airplane mode is on, does it call handleNoConnection. isAirplaneModeOn and isNetworkAvailable
 * read the context, FileManager and log path that onReceive sets, so they can only run after an
 * onReceive call.
 */
package flag.flexxgps.initialize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

public class FlexXGPSConnection extends BroadcastReceiver {

	/**
	 * Static, so the context from the latest broadcast stays shared across receiver instances;
	 * isNetworkAvailable needs it set first.
	 */
	private static Context appContext;
	private FileManager fileStore;
	private String logPath;

	@Override
	public void onReceive(Context context, Intent intent) 
	{	
		Log.i("flexxgpsConexao", "FlexXGPSConnection --> As conexoes foram alteradas pelo Usuario");
		appContext = context;
		fileStore = new FileManager(context);
		
		// API 22 and below log under the shared external storage root, while later levels use the
		// app-specific external files directory.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
			logPath = Environment.getExternalStorageDirectory().getPath()+"/FLAGPS_BD/LOGS/LOGS.TXT";
		} 
		else {
			logPath = appContext.getExternalFilesDir(null)+"/FLAGPS_BD/LOGS/LOGS.TXT";
		}
			
		try{
        	
        	fileStore.writeLog(logPath, "As conexoes foram alteradas pelo Usuario\r\n", true);
        	
        	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);        	
    		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    		
    		// With no active network, only the first log line is written and airplane mode is
    		// never checked.
    		if (activeNetInfo != null) {
    			if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
    				Log.i("flexxgpsConexao", "FlexXGPSConnection --> Conexao WIFI...");
    			}
    			else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
    				Log.i("flexxgpsConexao", "FlexXGPSConnection --> Conexao GPRS...");
    			}
    			else {
    				Log.i("flexxgpsConexao", "FlexXGPSConnection --> Sem Conexao...");   			
    			}

    			fileStore.writeLog(logPath, activeNetInfo.getTypeName()+"\r\n", true);

    			// This queries the connectivity manager again, so it can be false even though
    			// activeNetInfo was non-null, for example for a network that is present but not
    			// yet connected.
    			if(!isNetworkAvailable()){
    				if(isAirplaneModeOn()){
    					handleNoConnection();
    				}
    			}  		
    			
    		}        	
        }
		catch (UnsupportedOperationException e) {
			throw e;
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			Log.i("flexxgpsConexao", "FlexXGPSConnection --> Nao foi possivel gravar log...");
			Log.i("flexxgpsConexao", "FlexXGPSConnection --> " + e.getMessage());
		}
	}
	
	 // Get Airplane Mode
    @SuppressWarnings("deprecation")
	private boolean isAirplaneModeOn() {
     
    	// Stays false if reading the setting or writing the log fails; the failure is logged
    	// first.
    	boolean mode = false;
    	
    	try{
        	fileStore.writeLog(logPath, "Detectando o Modo Aviao...\r\n", true);
        	
        	if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
        		// A default of 0 makes a missing setting count as airplane mode off.
        		mode = Settings.System.getInt(appContext.getContentResolver(), 
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        	}
        	else{
        		mode = Settings.System.getInt(appContext.getContentResolver(), 
        				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        	}
			         
        	return mode;
    	}
    	catch(Exception e){
    		try{
    			fileStore.writeLog(logPath, "Falha ao verificar modo Aviao " + e.getMessage() + "\r\n", true);
    		} catch (Exception ex){
    			Log.e("flexxgpsConexao", ex.getMessage(), ex);
    		}
        }
    	
    	return false;
    }
    
    public boolean isNetworkAvailable() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// All three must hold: an active network exists, is available and is connected; each call
    	// fetches the active network afresh.
    	return connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isAvailable() &&
                connectivityManager.getActiveNetworkInfo().isConnected();
    }
    
    private void handleNoConnection(){
    }	

}
