/*
 * Background service that starts tracking on creation: it builds the FLAGPS_BD paths, goes to the
 * foreground on API 26+, reads TEMPO_TRANS from the config file and then registers the repeating
 * alarms. A TEMPO_TRANS of "200" first empties the four send and sent folders, and "300" adds one
 * more coordinate alarm. Every step runs inside a catch that logs to logcat and the log file, so a
 * failed start leaves the service running without its alarms.
 */
package flag.flexxgps.initialize;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class IniciarFlexXGPSService extends Service {
	
	private FileManager fileManager;
	private String logPath;
	private String configPath;
	private String enviadosGpsPath;
	private String enviarGpsPath;
	private String enviadosPath;
	private String enviarPath;
	/**
	 * Static, so the last value read is shared by every instance of the service in the process.
	 */
	private static String tempoTrans = "";
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		throw new UnsupportedOperationException("Not yet implemented");
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and re-registers the alarms.
		return Service.START_STICKY;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// The paths mirror FileManager's base paths but end with '/', the form createFile
			// expects.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				logPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/LOGS/LOGS.TXT";
				configPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/CONFIG.TXT";
				
				enviadosGpsPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIADOS_GPS/";
				enviarGpsPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR_GPS/";
				
				enviadosPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIADOS/";
				enviarPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR/";
			}
			else
			{
				logPath = getExternalFilesDir(null) + "/FLAGPS_BD/LOGS/LOGS.TXT";
				configPath = getExternalFilesDir(null) + "/FLAGPS_BD/CONFIG.TXT";
				
				enviadosGpsPath = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIADOS_GPS/";
				enviarGpsPath = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR_GPS/";
				
				enviadosPath = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIADOS/";
				enviarPath = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR/";
			}
			
			fileManager = new FileManager(this);
			
			
			// On API 26+ the service must show a notification through a channel to stay in the
			// foreground; below that it runs as a plain background service.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				// The id of the channel.
				String CHANNEL_ID = "my_channel_01";

				// The user-visible name of the channel.
				CharSequence name = "FlexXGPS Tracking";

				NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

				// Create a notification manager object.
				NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Register the channel with the system.
				notificationManager.createNotificationChannel(mChannel);

				// Create a notification and set the notification channel.
				Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
						.setContentTitle("")
						.setContentText("")
						.build();


				// The notification id must be non-zero; the title and text are blank.
				startForeground(1, notification);
			}
			
			
			Log.i("flexxgpsService", "IniciarFlexXGPS --> O Sistema Operacional foi iniciado com sucesso.");
			
			Log.i("flexxgpsService", "IniciarFlexXGPS --> Iniciando o FlexXGPS...");
			
			//EXCLUSÃO DE DIRETORIOS ROTINA INICIA
			tempoTrans = fileManager.readConfigValue(configPath, "TEMPO_TRANS");
			
			// Only the exact value "200" triggers the purge; for a config without the key,
			// readConfigValue returns "" and nothing is deleted.
			if (tempoTrans.equals("200"))
			{
				fileManager.deleteFiles(enviadosGpsPath);
				fileManager.deleteFiles(enviarGpsPath);
				fileManager.deleteFiles(enviadosPath);
				fileManager.deleteFiles(enviarPath);
			}
			//EXCLUSÃO DE DIRETORIOS ROTINA FIM
			
			//INICIO DA ROTINA DE INICIALIZAÇÃO DOS ALARMES
			
			scheduleAlarms(this, 30, 30, 300, 300, 40, tempoTrans);
			
			//FIM DA ROTINA DE INICIALIZAÇÃO DOS ALARMES
			
			Log.i("flexxgpsService", "IniciarFlexXGPS --> Fim da Inicializacao do FlexXGPS...");
			// Written only when every step above has succeeded.
			fileManager.writeLog(logPath, "IniciarFlexXGPS --> Fim da Inicializacao do FlexXGPS...\r\n", true);
		} 
	    catch (Exception error) 
	    {
			Log.e("flexxgpsService", error.getMessage(), error);
			try{
				fileManager.writeLog(logPath, error.getMessage() + "\r\n", true);
			}catch (Exception writeError) {
				Log.e("flexxgpsService", writeError.getMessage(), writeError);
			}
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try 
	    {	
			Log.i("flexxgpsService", "FlexXGPSTracking --> onDestroy().. Finalizado");
			fileManager.writeLog(logPath, "FlexXGPSTracking --> Finalizado pelo Sistema ou Usuario\r\n", true);
			
	    } 
		catch (Exception error) {
			Log.i("flexxgpsService", error.getMessage());
			// Shows the failure on screen because logging to the file is what just failed.
			Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Intervals are in seconds. Each alarm first fires one interval from now; for example
	 * gpsInterval 30 fires 30 s after setup, then every 30 * 1000 = 30000 ms. RTC alarms do not
	 * wake a sleeping device.
	 */
	private void scheduleAlarms(Context context, int gpsInterval, int gpsGoogleInterval, int dataInterval, int batteryInterval, int deviceInterval, String tempoTrans) {
		try {
			
			//EVENTO RESPONSAVEL POR OBTER OS DADOS DO GPS
	    	Intent intentGps = new Intent("BUSCAR_COORDENADAS_GPS");
	    	// All alarms use request code 0; their different intent actions keep them as separate
	    	// pending intents, so one does not replace another.
	    	PendingIntent pendingIntentGps = PendingIntent.getService(context, 0, intentGps, 0);
	    	
	    	Calendar calendarGps = Calendar.getInstance();
	    	calendarGps.setTimeInMillis(System.currentTimeMillis());
	    	
	    	calendarGps.add(Calendar.SECOND, gpsInterval);
	    	
	    	AlarmManager alarmManagerGps = (AlarmManager) context.getSystemService(ALARM_SERVICE);
	    	alarmManagerGps.setRepeating(AlarmManager.RTC, calendarGps.getTimeInMillis(), gpsInterval * 1000, pendingIntentGps);
	    	
	    	// The coordinate-lookup alarm is registered only when TEMPO_TRANS is exactly "300".
	    	if (tempoTrans.equals("300"))
	    	{
		    	//EVENTO RESPONSAVEL POR OBTER AS COORDENADAS NO GOOGLE DE ACORDO COM OS DADOS DO GPS
		    	Intent intentGpsGoogle = new Intent("BUSCAR_COORDENADAS_GPS_GOOGLE");
		    	PendingIntent pendingIntentGpsGoogle = PendingIntent.getService(context, 0, intentGpsGoogle, 0);
		    	
		    	Calendar calendarGpsGoogle = Calendar.getInstance();
		    	calendarGpsGoogle.setTimeInMillis(System.currentTimeMillis());
		    	
		    	calendarGpsGoogle.add(Calendar.SECOND, gpsGoogleInterval);
		    	
		    	AlarmManager alarmManagerGpsGoogle = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		    	alarmManagerGpsGoogle.setRepeating(AlarmManager.RTC, calendarGpsGoogle.getTimeInMillis(), gpsGoogleInterval * 1000, pendingIntentGpsGoogle);
		    	//EVENTO RESPONSAVEL POR OBTER AS COORDENADAS NO GOOGLE DE ACORDO COM OS DADOS DO GPS FIM
	    	}
	    	
	    	//EVENTO RESPONSAVEL POR ENVIAR OS DADOS
	    	Intent intentEnviarDados = new Intent("ENVIAR_DADOS");
	    	PendingIntent pendingIntentEnviarDados = PendingIntent.getService(context, 0, intentEnviarDados, 0);
	    	
	    	Calendar calendarEnviarDados = Calendar.getInstance();
	    	calendarEnviarDados.setTimeInMillis(System.currentTimeMillis());
	    	
	    	calendarEnviarDados.add(Calendar.SECOND, dataInterval);
	    	
	    	AlarmManager alarmManagerDados = (AlarmManager) context.getSystemService(ALARM_SERVICE);
	    	alarmManagerDados.setRepeating(AlarmManager.RTC, calendarEnviarDados.getTimeInMillis(), dataInterval * 1000, pendingIntentEnviarDados);
	    	//EVENTO RESPONSAVEL POR ENVIAR OS DADOS FIM
	    	
	    	//EVENTO RESPONSAVEL POR OBTER OS DADOS DA BATERIA
	    	Intent intentBateria = new Intent("BUSCAR_NIVEL_BATERIA");
	    	PendingIntent pendingIntentBateria = PendingIntent.getService(context, 0, intentBateria, 0);
	    	
	    	Calendar calendarBateria = Calendar.getInstance();
	    	calendarBateria.setTimeInMillis(System.currentTimeMillis());
	    	
	    	calendarBateria.add(Calendar.SECOND, batteryInterval);
	    	
	    	AlarmManager alarmManagerBateria = (AlarmManager) context.getSystemService(ALARM_SERVICE);
	    	alarmManagerBateria.setRepeating(AlarmManager.RTC, calendarBateria.getTimeInMillis(), batteryInterval * 1000, pendingIntentBateria);
	    	
	    	//EVENTO RESPONSAVEL POR OBTER OS DADOS DA BATERIA FIM
	    	
	    	//EVENTO RESPONSAVEL POR OBTER OS DADOS DO DEVICE
	    	Intent intentDadosDevice = new Intent("BUSCA_DADOS_DEVICE");
	    	PendingIntent pendingIntentDadosDevice = PendingIntent.getService(context, 0, intentDadosDevice, 0);
	    	
	    	Calendar calendarDadosDevice = Calendar.getInstance();
	    	calendarDadosDevice.setTimeInMillis(System.currentTimeMillis());
	    	
	    	calendarDadosDevice.add(Calendar.SECOND, deviceInterval);
	    	
	    	AlarmManager alarmManagerDadosDevice = (AlarmManager) context.getSystemService(ALARM_SERVICE);
	    	// Uses set, not setRepeating, so the device-data request fires once, 40 s after setup
	    	// with the values onCreate passes.
	    	alarmManagerDadosDevice.set(AlarmManager.RTC, calendarDadosDevice.getTimeInMillis(), pendingIntentDadosDevice);
	    	//EVENTO RESPONSAVEL POR OBTER OS DADOS DO DEVICE FIM
		} 
	    catch (RuntimeException error) 
	    {
			// Runtime exceptions pass up to onCreate's handler; only checked exceptions are logged
			// here.
			throw error;
		}
		catch (Exception error) 
		{
			Log.e("flexxgpsService", error.getMessage(), error);
			
			try{
				fileManager.writeLog(logPath, error.getMessage() + "\r\n", true);
			}catch (Exception writeError) {
				Log.e("flexxgpsService", writeError.getMessage(), writeError);
			}
		}
	}
}
