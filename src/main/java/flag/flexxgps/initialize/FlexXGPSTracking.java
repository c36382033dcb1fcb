/*
 * Runs a started Android service that records device positions to text files under a FLAGPS_BD
 * folder on external storage. onCreate picks the storage root by API level, builds the folder tree
 * and a default CONFIG.TXT through initializeStorage, and saves the last known fix. onStartCommand
 * then registers this object for GPS and network updates, using the intervals read from the
 * config. Each accepted fix overwrites POSATUAL.TXT and is appended as a pipe-terminated record to
 * an hourly ENVIAR file. Provider on/off events append records rebuilt from POSATUAL.TXT, and
 * static fields hold the started flag, the intervals and the last fix for the whole process.
 */
package flag.flexxgps.initialize;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import android.support.v4.content.PermissionChecker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FlexXGPSTracking extends Service implements LocationListener {

    /**
     * Both are filled from getLocationManager in onStartCommand and stay null before then; they
     * differ only in which provider each one registers.
     */
    LocationManager gpsManager;
    LocationManager networkManager;
    /**
     * Static, so it outlives a single service object; initializeStorage clears it on every
     * onCreate and onStartCommand sets it before registering, so each created service requests
     * updates at most once.
     */
    private static boolean trackingStarted;
    /**
     * Holds one record, overwritten on each write, in the form date;time;lat;lon;speed;; which
     * recordFallbackPosition and onProviderEnabled read back.
     */
    private String currentPositionPath;
    /**
     * A prefix rather than a full file name: writers append the two-digit hour and .TXT, so a
     * write at 14:05 goes to ENVIAR14.TXT inside ENVIAR_GPS.
     */
    private String sendGpsPath;
    private String configPath;
    private String batteryPath;
    private String baseDir;
    private String logsDir;
    private String sentMessagesDir;
    private String readMessagesDir;
    private String toSendMessagesDir;
    private String receivedMessagesDir;
    private String messagesDir;
    private String sentGpsDir;
    private String sendGpsDir;
    private String sentDir;
    private String toSendDir;
    private String clientsDir;
    private String logFilePath;
    private String coordinateLogPath;
    /**
     * Last fix that had an accuracy; onLocationChanged measures distance from it, and because it
     * is static it keeps its value while the process lives.
     */
    private static Location lastLocation;
    /**
     * Loaded as text from CONFIG.TXT by initializeStorage; onStartCommand parses both with
     * Long.valueOf, so an empty or non-numeric value makes registration fail.
     */
    private static String trackIntervalSeconds = "";
    private static String trackIntervalDistance = "";
    /**
     * Scratch values rebuilt from POSATUAL.TXT and the battery file by recordFallbackPosition and
     * onProviderEnabled before each write.
     */
    private static String latitude = "";
    private static String longitude = "";
    private static String speed = "";
    private static String batteryLevel = "";
    private FileManager fileStore;
    private String imageDir;
    private String imageSentDir;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Up to API 22 the folder lives under the shared external storage root; from API 23 it
            // goes under the app's own external files folder. Every later path comes from one of
            // these two roots, so both branches must set the same fields.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) { // Para API 22 ou menos / devices anteriores ao Android 6.0 Marshmallow.
                this.currentPositionPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/POSATUAL.TXT";
                this.sendGpsPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR_GPS/ENVIAR";
                this.configPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/CONFIG.TXT";
                this.batteryPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/BATERIA.TXT";
                this.baseDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/";
                this.logsDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/LOGS/";
                this.sentMessagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/ENVIADOS/";
                this.readMessagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/LIDOS/";
                this.toSendMessagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/AENVIAR/";
                this.receivedMessagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/RECEBIDOS/";
                this.messagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/";
                this.sentGpsDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIADOS_GPS/";
                this.sendGpsDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR_GPS/";
                this.sentDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIADOS/";
                this.toSendDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR/";
                this.clientsDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/CLIENTES/";
                this.logFilePath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/LOGS/LOGS.TXT";
                this.coordinateLogPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/LOGS/LOGS_COOR.TXT";
                this.imageDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/IMAGEM/";
                this.imageSentDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/IMG_ENVIADAS/";
            } else {// Para API 23 ou mais.
                this.currentPositionPath = getExternalFilesDir(null) + "/FLAGPS_BD/POSATUAL.TXT";
                this.sendGpsPath = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR_GPS/ENVIAR";
                this.configPath = getExternalFilesDir(null) + "/FLAGPS_BD/CONFIG.TXT";
                this.batteryPath = getExternalFilesDir(null) + "/FLAGPS_BD/BATERIA.TXT";
                this.baseDir = getExternalFilesDir(null) + "/FLAGPS_BD/";
                this.logsDir = getExternalFilesDir(null) + "/FLAGPS_BD/LOGS/";
                this.sentMessagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/ENVIADOS/";
                this.readMessagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/LIDOS/";
                this.toSendMessagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/AENVIAR/";
                this.receivedMessagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/RECEBIDOS/";
                this.messagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/";
                this.sentGpsDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIADOS_GPS/";
                this.sendGpsDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR_GPS/";
                this.sentDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIADOS/";
                this.toSendDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR/";
                this.clientsDir = getExternalFilesDir(null) + "/FLAGPS_BD/CLIENTES/";
                this.logFilePath = getExternalFilesDir(null) + "/FLAGPS_BD/LOGS/LOGS.TXT";
                this.coordinateLogPath = getExternalFilesDir(null) + "/FLAGPS_BD/LOGS/LOGS_COOR.TXT";
                this.imageDir = getExternalFilesDir(null) + "/FLAGPS_BD/IMAGEM/";
                this.imageSentDir = getExternalFilesDir(null) + "/FLAGPS_BD/IMG_ENVIADAS/";

            }

            Location location = null;

            // fileStore must exist before initializeStorage, which uses it for every directory,
            // file and log call.
            this.fileStore = new FileManager(this);

            // Runs only after every path is set, because it creates the folders and CONFIG.TXT
            // that the writes below depend on and loads the intervals that onStartCommand parses.
            this.initializeStorage();
            // verifica permissao de localizacao antes de buscar a ultima posicao conhecida
            if (PermissionChecker.checkSelfPermission(FlexXGPSTracking.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // GPS is tried first; the network provider's cached fix is used only when GPS has
                // none.
                location = this.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null)
                    location = this.getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                this.fileStore.writeLog(this.logFilePath, "Unuário nao tem permissao para o GPS ..." + "\r\n", true);
            }

            // Without a cached fix nothing is written here, and the first record then comes from
            // onLocationChanged.
            if (location == null)
                return;

            //Verifica se localizacao tem Accuracy
            if (!location.hasAccuracy()) {
                // A fix without accuracy is only logged to the coordinate log and dropped;
                // getAccuracy returns 0 in that case, so the logged accuracy reads 0.
                this.fileStore.writeLog(this.coordinateLogPath, "Antiga Latitude: " + location.getLatitude() + " , Logitude: " + location.getLongitude() + "Accuracy: " + Math.round(location.getAccuracy()) + " \r\n", true);
                return;
            }

            Log.i("flexxgpsTracking", "Antiga Latitude: " + location.getLatitude() + " , Logitude: " + location.getLongitude());

            // Decimal points become commas so the files use a comma decimal separator, for example
            // -23.55 is written as -23,55.
            String lati = String.valueOf(location.getLatitude()).replace(".", ",");
            String longi = String.valueOf(location.getLongitude()).replace(".", ",");
            // getSpeed is in metres per second and multiplying by 3.6 gives km/h: 10 m/s becomes
            // 36, and 4.2 m/s gives 15.12, which rounds to 15.
            double d = location.getSpeed();
            d = d * 3.6;
            int sp = Math.round((float) d);

            // The semicolon in the pattern splits the timestamp into two fields of the record,
            // date first and time second.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd;HHmmss", Locale.US);
            String dateString = dateFormat.format(new Date());
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.US);
            // Only the hour is kept, which picks one of up to 24 hourly files; the same hour on
            // another day appends to the same file unless it has been deleted.
            String dateFile = hourFormat.format(new Date());
            String versionName = "";
            try {
                // On failure versionName stays empty, so the record is still written with an empty
                // version field.
                PackageInfo pacInfo = getPackageManager().getPackageInfo("flag.flexxgps.initialize", 0);//0 for default info
                versionName = "Versao(" + pacInfo.versionName + ")";
            } catch (Exception e) {
                Log.i("flexxgpsTracking", e.getMessage(), e);
            }

            try {
                // A missing battery value is written as 0.
                String batteryValue = this.fileStore.readFile(this.batteryPath);
                if (batteryValue == null)
                    batteryValue = "0";

                // Overwriting (false) keeps POSATUAL.TXT at one current record, while the hourly
                // file is appended to (true), with each record ending in N and a pipe that
                // separates it from the next.
                this.fileStore.writeFile(this.currentPositionPath, dateString + ";" + lati + ";" + longi + ";" + sp + ";;", false);
                this.fileStore.writeFile(this.sendGpsPath + dateFile + ".TXT", dateString + ";" + lati + ";" + longi + ";" + sp + ";" + versionName + ";" + batteryValue + ";N|", true);
            } catch (Exception e1) {
                Log.i("flexxgpsTracking", e1.getMessage());
                Toast.makeText(this, e1.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any setup error is shown as a toast and written to the log file, and onCreate still
            // returns normally.
            Log.i("flexxgpsTracking", e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            try {
                this.fileStore.writeLog(this.logFilePath, e.getMessage() + "\r\n", true);
            } catch (Exception e2) {
                Log.e("flexxgpsTracking",e2.getMessage(),e2);
            }
        }
    }

    /**
     * Builds the folder tree, trims oversized files, writes a default CONFIG.TXT when it is
     * missing, empties the sent folders and loads the tracking intervals into static fields. Only
     * IOException is caught here; other exceptions reach the caller, which in onCreate is its
     * outer catch.
     */
    public void initializeStorage() {
        try {

            Log.i("flexxgpsTracking", "FlexXGPSTracking --> onCreate()");
            this.fileStore.writeLog(this.logFilePath,"FlexXGPSTracking --> Criado..." + "\r\n", true);
            // Parent folders come before their children, so MENSAGEM is created before its four
            // subfolders.
            this.fileStore.createDirectory(this.clientsDir);
            this.fileStore.createDirectory(this.toSendDir);
            this.fileStore.createDirectory(this.sentDir);
            this.fileStore.createDirectory(this.sendGpsDir);
            this.fileStore.createDirectory(this.sentGpsDir);
            this.fileStore.createDirectory(this.messagesDir);
            this.fileStore.createDirectory(this.receivedMessagesDir);
            this.fileStore.createDirectory(this.toSendMessagesDir);
            this.fileStore.createDirectory(this.readMessagesDir);
            this.fileStore.createDirectory(this.sentMessagesDir);
            this.fileStore.createDirectory(this.logsDir);
            this.fileStore.createDirectory(this.imageDir);
            this.fileStore.createDirectory(this.imageSentDir);

            SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.US);
            String dateFile = hourFormat.format(new Date());

            long logSize = this.fileStore.getFileSize(this.logFilePath);
            long sendFileSize = 0;
            // Above 500000 bytes the whole LOGS folder is emptied, which also removes
            // LOGS_COOR.TXT, and BATERIA.TXT is recreated holding 100; the next two lines start a
            // fresh log.
            if (logSize > 500000) {
                this.fileStore.createFile(this.baseDir, "BATERIA.TXT");
                this.fileStore.writeFile(this.batteryPath, "100", false);
                this.fileStore.deleteFiles(this.logsDir);
                this.fileStore.writeLog(this.logFilePath, "Arquivo LOG apagado pelo excesso de tamanhao " + logSize + " bytes" + "\r\n", true);
                this.fileStore.writeLog(this.logFilePath,"IniciarFlexXGPS --> O Sistema Operacional foi iniciado com sucesso." + "\r\n", true);
            }

            // Only the current hour's file is measured, but when it passes 500000 bytes every
            // hourly file in ENVIAR_GPS and the sent-image folder are cleared, dropping all queued
            // records.
            sendFileSize = this.fileStore.getFileSize(this.sendGpsPath + dateFile + ".TXT");
            // A size of 0 is treated the same as no file.
            if (sendFileSize != 0) {
                this.fileStore.writeLog(this.logFilePath, "Arquivo Envia.txt " + sendFileSize + " bytes." + "\r\n", true);
                if (sendFileSize > 500000) {
                    this.fileStore.deleteFiles(this.sendGpsDir);
                    this.fileStore.deleteFiles(this.imageSentDir);
                    this.fileStore.writeLog(this.logFilePath, "Apagando arquivo Envia.txt." + "\r\n", true);
                }
            } else
                this.fileStore.writeLog(this.logFilePath, "Nao existe arquivo Envia.txt." + "\r\n", true);

            this.fileStore.writeLog(this.logFilePath,"IniciarFlexXGPS --> Iniciando o FlexXGPS..." + "\r\n", true);
            this.fileStore.writeLog(this.logFilePath,"Criando o servico FlexXGPSTracking..." + "\r\n", true);
            // Cleared on each creation so that the following onStartCommand registers for updates
            // again.
            FlexXGPSTracking.trackingStarted = false;
            // Defaults are written only when CONFIG.TXT is missing; an existing file is never
            // updated, so keys added here never reach it.
            if (!this.fileStore.fileExists(this.configPath)) {
                this.fileStore.createFile(this.baseDir, "CONFIG.TXT");
                final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String deviceid = "";
                if (PermissionChecker.checkSelfPermission(FlexXGPSTracking.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // Above API 28 the ANDROID_ID setting is used in place of the telephony device
                    // id, and a null result from either path also falls back to ANDROID_ID.
                    // Without the phone-state permission the id stays empty and IMEI= is written
                    // with no value.
                    deviceid = Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) : tm.getDeviceId();
                    if (deviceid == null)
                        deviceid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                } else {
                    this.fileStore.writeLog(this.logFilePath, "Unuário nao tem permissao para o buscar o IMEI ..." + "\r\n", true);
                }

                this.fileStore.writeFile(this.configPath, "IMEI=" + deviceid + "\r\n", true);
                this.fileStore.writeFile(this.configPath, "ID_VEND=" + "x" + "\r\n", true);
                this.fileStore.writeFile(this.configPath, "ID_EMP=" + "x" + "\r\n", true);

                // TEMPO_LEITURA is in seconds, since onStartCommand multiplies it by 1000, and
                // TEMPO_LEITURA_DIST is the minimum distance in metres passed to
                // requestLocationUpdates.
                this.fileStore.writeFile(this.configPath, "TEMPO_LEITURA=5" + "\r\n", true);
                this.fileStore.writeFile(this.configPath, "TEMPO_LEITURA_DIST=20" + "\r\n", true);
                this.fileStore.writeFile(this.configPath, "TEMPO_TRANS=300" + "\r\n", true);
                this.fileStore.writeFile(this.configPath, "STR_CONECT=https://gps2.tracker.example/" + "\r\n", true);

                this.fileStore.writeFile(this.configPath, "SISTEMA_FORCA=" + "\r\n", true);
                this.fileStore.writeFile(this.configPath, "SISTEMA_FORCA_PATH=" + "\r\n", true);
                this.fileStore.writeFile(this.configPath, "HOT_HOST_PATH=" + "\r\n", true);
                // The last key is written without a line ending.
                this.fileStore.writeFile(this.configPath, "MOTORISTA=", true);
            }

            // Runs on every creation, so the sent folders only hold files from the current run.
            this.fileStore.deleteFiles(this.sentGpsDir);
            this.fileStore.deleteFiles(this.sentDir);
            this.fileStore.deleteFiles(this.imageSentDir);

            // These are the only config keys read here; the results go straight to Long.valueOf in
            // onStartCommand.
            FlexXGPSTracking.trackIntervalSeconds = this.fileStore.readConfigValue(this.configPath, "TEMPO_LEITURA");
            FlexXGPSTracking.trackIntervalDistance = this.fileStore.readConfigValue(this.configPath, "TEMPO_LEITURA_DIST");

        } catch (IOException e) {
            Log.i("flexxgpsTracking", e.getMessage());
            try {
                this.fileStore.writeLog(this.logFilePath, e.getMessage() + "\r\n", true);
            } catch (Exception ee) {
            }
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private LocationManager getLocationManager() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns true only for an active network that reports connected. When a network exists but is
     * not connected, its detailed state is logged; with no active network at all it returns false
     * without logging.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        } else {
            try {
                if (activeNetworkInfo != null)
                    this.fileStore.writeLog(this.logFilePath, activeNetworkInfo.getDetailedState() + "\r\n", true);
            } catch (Exception e) {
                Log.i("flexxgpsTracking", e.getMessage());
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }

    private void retryConnection(){
    }

    /**
     * The service only works when started; any attempt to bind to it throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            Log.i("flexxgpsTracking", "FlexXGPSTracking --> onDestroy().. Finalizado");
            // Releases the GPS and network updates that onStartCommand registered.
            this.getLocationManager().removeUpdates(this);
            this.fileStore.writeLog(this.logFilePath,"FlexXGPSTracking --> Finalizado pelo Sistema ou Usuario" + "\r\n", true);
        } catch (Exception e) {
            Log.i("flexxgpsTracking", e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles each fix from both providers. A fix is accepted only when it has accuracy; accepted
     * fixes replace lastLocation and are written the same way as the cached fix in onCreate, with
     * record type N.
     */
    @Override
    public void onLocationChanged(Location location) {
        // On the very first fix lastLocation is the fix itself, so the logged distance is 0.
        if (lastLocation == null)
            lastLocation = location;

        Boolean isValid = true;
        double d = location.getSpeed();
        d = d * 3.6;
        int sp = Math.round((float) d);

        // The distance is taken before lastLocation is replaced, so it is metres from the previous
        // accurate fix; the float is truncated, so 12.7 becomes 12.
        Integer distance = Float.valueOf(location.distanceTo(lastLocation)).intValue();
        try {
            //Verifica se localizacao tem Accuracy
            if (location.hasAccuracy()) {
                lastLocation = location;
                this.fileStore.writeLog(this.coordinateLogPath, "Coordenada OK. Distancia: " + distance + " Provider: " + location.getProvider() + " \r\n", true);
            } else {
                isValid = false;
                this.fileStore.writeLog(this.coordinateLogPath, "Coordenada nao tem Accuracy. Distancia: " + distance + " Provider: " + location.getProvider() + " \r\n", true);
            }
        } catch (Exception e) {
            // A logging failure here still lets an accurate fix through, because isValid has
            // already been settled.
            try {
                this.fileStore.writeLog(this.coordinateLogPath, e.getMessage(), true);
            } catch (Exception ee) {
            }
        }

        if (isValid) {
            Log.i("flexxgpsTracking", "Latitude: " + location.getLatitude() + " , Logitude: " + location.getLongitude());
            String lati = String.valueOf(location.getLatitude()).replace(".", ",");
            String longi = String.valueOf(location.getLongitude()).replace(".", ",");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd;HHmmss", Locale.US);
            String dateString = dateFormat.format(new Date());
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.US);
            String dateFile = hourFormat.format(new Date());

            String versionName = "";
            try {
                PackageInfo pacInfo = getPackageManager().getPackageInfo("flag.flexxgps.initialize", 0);//0 for default info
                versionName = "Versao(" + pacInfo.versionName + ")";
            } catch (Exception e) {
                Log.i("flexxgpsTracking", e.getMessage(), e);
            }

            try {
                String batteryValue = this.fileStore.readFile(this.batteryPath);
                if (batteryValue == null)
                    batteryValue = "0";
                this.fileStore.writeFile(this.currentPositionPath, dateString + ";" + lati + ";" + longi + ";" + sp + ";;", false);
                this.fileStore.writeFile(this.sendGpsPath + dateFile + ".TXT", dateString + ";" + lati + ";" + longi + ";" + sp + ";" + versionName + ";" + batteryValue + ";N|", true);
            } catch (Exception e1) {
                Log.i("flexxgpsTracking", e1.getMessage());
                Toast.makeText(this, e1.getMessage(), Toast.LENGTH_SHORT).show();
            }

        } else {
            // Inaccurate fixes leave both position files untouched.
            Log.i("flexxgpsTracking", "Coordenada Invalida");
        }
    }

    /**
     * Called from onStartCommand and onProviderDisabled. When GPS is off it rewrites POSATUAL.TXT
     * with a new timestamp and the stored coordinates, then appends a D record with 2 in the
     * version field; when GPS is on it only checks connectivity.
     */
    private void recordFallbackPosition() {
        try {
            if (!this.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.fileStore.writeLog(this.logFilePath, "Provider Detectado " + LocationManager.GPS_PROVIDER + "..." + "\r\n", true);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd;HHmmss", Locale.US);
                String dateString = dateFormat.format(new Date());
                SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.US);
                String dateFile = hourFormat.format(new Date());
                // The fields come from the last saved record, so no new fix is involved; if
                // latitude reads back as null, nothing is written.
                latitude = this.fileStore.readGpsField(this.currentPositionPath, "latitude");
                longitude = this.fileStore.readGpsField(this.currentPositionPath, "longitude");
                speed = this.fileStore.readGpsField(this.currentPositionPath, "velocidade");
                batteryLevel = this.fileStore.readFile(this.batteryPath);
                if (batteryLevel == null)
                    batteryLevel = "0";
                if (latitude != null) {
                    this.fileStore.writeFile(this.currentPositionPath, dateString + ";" + latitude + ";" + longitude + ";" + speed + ";;", false);
                    this.fileStore.writeFile(this.sendGpsPath + dateFile + ".TXT", dateString + ";" + latitude + ";" + longitude + ";" + speed + ";" + 2 + ";" + batteryLevel + ";D|", true);
                }

            } else {
                //Valida Wifi e modo avi~ao
                if (!this.isNetworkAvailable()) {
                    try {
                        if (!this.isAirplaneModeOn())
                            this.retryConnection();
                        else
                            this.fileStore.writeLog(this.logFilePath, "Modo Aviao Detectado..." + "\r\n", true);
                        // The log line and toast run whether or not airplane mode is on.
                        this.fileStore.writeLog(this.logFilePath, "Nao foi detectada conexao com a internet..." + "\r\n", true);
                        Toast.makeText(this, "Nao foi detectada conexao com a internet. Tente reiniciar o aparelho.", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e("flexxgpsTracking", e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            try {
                this.fileStore.writeLog(this.logFilePath, "Problemas com o GPS " + e.getMessage() + "\r\n", true);
            } catch (Exception e1) {
                Log.e("flexxgpsTracking",e1.getMessage(),e1);
            }
        }
    }

    /**
     * Treats any non-zero airplane-mode setting as on, with a missing setting defaulting to 0; any
     * error is logged and reported as off.
     */
    private boolean isAirplaneModeOn() {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                return Settings.System.getInt(getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                return Settings.System.getInt(getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
        } catch (Exception e) {
            try {
                this.fileStore.writeLog(this.logFilePath, "Falha ao verificar modo Aviao " + e.getMessage() + "\r\n", true);
            } catch (Exception e2) {
                Log.e("flexxgpsTracking",e2.getMessage(),e2);
            }
        }
        return false;
    }

    /**
     * Fires for either registered provider yet always logs GPS off; the fallback record is written
     * only when the GPS provider itself is disabled, as checked inside recordFallbackPosition.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.i("flexxgpsTracking", "GPS Desativado");
        this.recordFallbackPosition();
        try {
            this.fileStore.writeLog(this.logFilePath, "GPS Desativado pelo Usuario..." + "\r\n", true);
        } catch (Exception e) {
            Log.i("flexxgpsTracking", e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends an A record with 1 in the version field, built from the saved POSATUAL.TXT values
     * and a new timestamp; unlike the D path it leaves POSATUAL.TXT unchanged. Fires for either
     * provider.
     */
    @Override
    public void onProviderEnabled(String provider) {
        Log.i("flexxgpsTracking", "GPS Ativado");
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd;HHmmss", Locale.US);
            String dateString = dateFormat.format(new Date());
            latitude = this.fileStore.readGpsField(this.currentPositionPath, "latitude");
            longitude = this.fileStore.readGpsField(this.currentPositionPath, "longitude");
            speed = this.fileStore.readGpsField(this.currentPositionPath, "velocidade");
            batteryLevel = this.fileStore.readFile(this.batteryPath);
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.US);
            String dateFile = hourFormat.format(new Date());

            if (batteryLevel == null)
                batteryLevel = "0";
            if (latitude != null)
                this.fileStore.writeFile(this.sendGpsPath + dateFile + ".TXT", dateString + ";" + latitude + ";" + longitude + ";" + speed + ";" + 1 + ";" + batteryLevel + ";A|", true);
            this.fileStore.writeLog(this.logFilePath, "GPS Ativado pelo Usuario..." + "\r\n", true);
        } catch (Exception e) {
            Log.i("flexxgpsTracking", e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on every start request, after onCreate has loaded the intervals. recordFallbackPosition
     * runs each time, while updates are requested only when trackingStarted is false.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.i("flexxgpsTracking", "FlexXGPSTracking --> onStart()");
        try {
            this.fileStore.writeLog(this.logFilePath,"FlexXGPSTracking --> Iniciado..." + "\r\n", true);
        } catch (Exception e) {
            Log.i("flexxgpsTracking", e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        this.recordFallbackPosition();

        this.gpsManager = this.getLocationManager();
        this.networkManager = this.getLocationManager();
        if (!FlexXGPSTracking.trackingStarted) {
            try {
                // The flag is set before the intervals are parsed. If Long.valueOf throws, the
                // catch below clears it again and logs the error.
                FlexXGPSTracking.trackingStarted = true;
                // The default of 5 seconds becomes 5000 ms; a null or non-numeric value throws
                // NumberFormatException.
                Long timeMillis = Long.valueOf(FlexXGPSTracking.trackIntervalSeconds) * 1000;
                Long dist = Long.valueOf(FlexXGPSTracking.trackIntervalDistance); // 0 para todas as mudancas de localizacao
                if (PermissionChecker.checkSelfPermission(FlexXGPSTracking.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both providers use the same interval, distance and listener, so
                    // onLocationChanged receives fixes from each of them.
                    this.gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeMillis, dist, this);
                    this.networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, timeMillis, dist,   this);
                } else {
                    this.fileStore.writeLog(this.logFilePath, "Unuário nao tem permissao para o GPS ..." + "\r\n", true);
                }
                // Logged after either branch, and trackingStarted stays true in both, so a later
                // start does not try to register again.
                this.fileStore.writeLog(this.logFilePath,"FlexXGPSTracking ativado..." + "\r\n", true);
                Log.i("flexxgpsTracking", "FlexXGPSTracking ativado...");
            } catch (Exception e) {
                FlexXGPSTracking.trackingStarted = false;
                Log.i("flexxgpsTracking", e.getMessage());
            }
        } else {
            try {
                Log.i("flexxgpsTracking", "FlexXGPSTracking ja esta Ativo...");
            } catch (Exception e) {
                Log.i("flexxgpsTracking", e.getMessage());
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Only GPS status changes reach the file log, and only OUT_OF_SERVICE and AVAILABLE; other
     * statuses and providers go to logcat alone.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i("flexxgpsTracking", "Status Alterado Provider: " + provider);
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            try {
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        this.fileStore.writeLog(this.logFilePath, "GPS fora de Servico..." + "\r\n", true);
                        break;
                    case LocationProvider.AVAILABLE:
                        this.fileStore.writeLog(this.logFilePath, "GPS Disponivel..." + "\r\n", true);
                        break;
                }
            } catch (Exception e) {
                Log.i("flexxgpsTracking", e.getMessage());
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
