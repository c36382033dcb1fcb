/*
 * Appends a final position record on the broadcast this receiver gets, which it logs as the system
 * shutting down. It resolves every path under FLAGPS_BD, logs the event, then builds one record
 * from the current time, the last saved latitude, longitude and speed, and the stored battery
 * level. That record is appended to the pending-send file. It then reads vendor, company, IMEI,
 * base URL and driver type from the config file, picks a tracking endpoint, and reads the send
 * file back. Any exception ends these steps at that point and is only logged.
 */
package flag.flexxgps.initialize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FlexXGPSShutdown extends BroadcastReceiver {

	/**
	 * These static fields persist across receiver instances in the same process, and each
	 * onReceive overwrites them.
	 */
	private static String vendor_id = "";
	private static String company_id = "";
	private static String imei = "";
	private static String service_url = "";
	private static String tudo = "";
	private static String latitude = "";
	private static String longitude = "";
	private static String velocidade = "";
	private static String bateria = "";
	private static String driverType = "";
	
	private String logPath = "";
	private String gravaPath = "";
	private String configPath = "";
	private String posPath = "";
	private String enviadosPath = "";
    private String nomeArq = "";
    private String batteryPath = "";

	private FileManager fileStore;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		fileStore = new FileManager(context);
		Log.i("flexxgpsDesligar", "DesligarFlexXGPS --> O sistema operacional esta sendo desligado.");
		Log.i("flexxgpsDesligar", "DesligarFlexXGPS --> Desligando o FlexXGPS...");
		
		// Same rule as for logs: API 22 and below use the shared external storage root, and later
		// levels use the app-specific external directory.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
			logPath = Environment.getExternalStorageDirectory().getPath()+"/FLAGPS_BD/LOGS/LOGS.TXT";
			gravaPath = Environment.getExternalStorageDirectory().getPath()+"/FLAGPS_BD/ENVIAR_GPS/ENVIAR.TXT";
			configPath = Environment.getExternalStorageDirectory().getPath()+"/FLAGPS_BD/CONFIG.TXT";
			posPath = Environment.getExternalStorageDirectory().getPath()+"/FLAGPS_BD/POSATUAL.TXT";
			enviadosPath = Environment.getExternalStorageDirectory().getPath()+"/FLAGPS_BD/ENVIADOS_GPS/";
			// nomeArq is the send-file path without its .TXT extension, while enviadosPath names a
			// directory.
			nomeArq = Environment.getExternalStorageDirectory().getPath()+"/FLAGPS_BD/ENVIAR_GPS/ENVIAR";
			batteryPath = Environment.getExternalStorageDirectory().getPath()+"/FLAGPS_BD/BATERIA.TXT";
		} 
		else {
			logPath = context.getExternalFilesDir(null)+"/FLAGPS_BD/LOGS/LOGS.TXT";
			gravaPath = context.getExternalFilesDir(null)+"/FLAGPS_BD/ENVIAR_GPS/ENVIAR.TXT";
			configPath = context.getExternalFilesDir(null)+"/FLAGPS_BD/CONFIG.TXT";
			posPath = context.getExternalFilesDir(null)+"/FLAGPS_BD/POSATUAL.TXT";
			enviadosPath = context.getExternalFilesDir(null)+"/FLAGPS_BD/ENVIADOS_GPS/";
			nomeArq = context.getExternalFilesDir(null)+"/FLAGPS_BD/ENVIAR_GPS/ENVIAR";
			batteryPath = context.getExternalFilesDir(null)+"/FLAGPS_BD/BATERIA.TXT";
		}
				
		try
        {
        	fileStore.writeLog(logPath, "Usuario desligou o aparelho\r\n", true);
			
			// The pattern yields date and time as two semicolon-separated fields, matching the
			// record's separator.
			String tempo = new SimpleDateFormat("yyyyMMdd;HHmmss", Locale.US).format(new Date());
			
			latitude = fileStore.readGpsField(posPath, "latitude");
			longitude = fileStore.readGpsField(posPath, "longitude");
			velocidade = fileStore.readGpsField(posPath, "velocidade");
			
			bateria = fileStore.readFile(batteryPath);
		
			// A null from readFile, for example when no battery file exists, is stored as "0".
			if(null == bateria) {
				bateria = "0";
			}
			
			// Appended rather than overwritten, so earlier pending records remain; with latitude
			// -23.5, longitude -46.6, speed 0 and battery 80, the text after the timestamp reads
			// ";-23.5;-46.6;0;0;80;S|", where "|" ends the record.
			fileStore.writeFile(gravaPath, 
					tempo +";"+ 
					latitude +";"+ 
					longitude +";"+
					velocidade +";0;"+
					bateria + ";S|", true);
			
			
			vendor_id = fileStore.readConfigValue(configPath, "ID_VEND");
			company_id = fileStore.readConfigValue(configPath, "ID_EMP");
			imei = fileStore.readConfigValue(configPath, "IMEI");
			service_url = fileStore.readConfigValue(configPath, "STR_CONECT");
			driverType = fileStore.readConfigValue(configPath, "MOTORISTA");
			
	        // A MOTORISTA value of "x" selects tracking_posicao_android.php and any other value
	        // the _veiculo script; both are concatenated directly to STR_CONECT, so that base URL
	        // must end with its own separator.
	        if (driverType.equals("x")) {
	        	service_url = service_url + "tracking_posicao_android.php";
	        } else {
	        	service_url = service_url + "tracking_posicao_android_veiculo.php";
	        }
			
	        Log.i("flexxgpsDesligar", service_url);
	        
			// Reads the whole send file, including the record appended above.
			tudo = fileStore.readFile(gravaPath);
        }
        catch (Exception e) 
		{
        	Log.i("flexxgpsDesligar", "DesligarFlexXGPS --> Nao foi possivel gravar log...");
			Log.i("flexxgpsDesligar", "DesligarFlexXGPS --> " + e.getMessage());
		}		
	}

}
