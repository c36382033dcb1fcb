/*
 * Keeps pending position, order and photo files flowing from a FLAGPS_BD folder tree to a web
 * server. onCreate picks the storage root by Android version and builds every path before the
 * FileManager and the first log write need them. Each onStartCommand checks connectivity, then
 * reloads ids and the base URL from the config file into static fields. It chooses one of two
 * endpoint sets by driver name and starts three independent upload threads. Those threads share
 * the FileManager, the static ids and one per-start timestamp. The service then stops itself
 * without waiting for the threads to finish.
 */
package flag.flexxgps.initialize;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Started (never bound) service. Each start re-reads CONFIG.TXT, resolves the device id and
 * endpoint URLs, then launches three background threads that upload position files, order files
 * and photos. Each file is moved to its "sent" folder only when the server answers "OK", or "LG"
 * for a position file.
 */
public class FlexXGPSTransport extends Service {

    /**
     * Static, so every instance of the service and every worker thread sees the same value;
     * onStartCommand overwrites these before starting the threads, which only read them, except
     * the three payload fields below.
     */
    private static String sellerId = "";
    private static String companyId = "";
    private static String connectionUrl = "";
    private static String orderUrl = "";
    private static String logUrl = "";
    private static String photoUrl = "";
    private static String imei = "";
    private static String driverName = "";
    private static String positionData = "";
    private static String orderData = "";
    private static String photoPath = "";
    private static String appVersion = "";

    /**
     * Set once per start in the form _yyyyMMdd_HHmmss and appended to renamed order and position
     * files; every file moved during that start shares it.
     */
    private String timestamp;
    private String orderFilePrefix;
    private String ordersDir;
    private String positionsDir;
    private String sentOrdersDir;
    private String sentPositionsDir;
    private String positionFilePrefix;
    private String positionFile;
    private String configFile;
    private String logFile;
    private String photosDir;
    private String sentPhotosDir;
    private String photoFilePrefix;
    private String sentPhotoPrefix;

    private void onAirplaneModeOff() {
    }

    // VERIFICA SE O MODO AVIAO ESTA SETADO NO DISPOSITIVO
    private boolean isAirplaneModeOn() {
        // Any failure, including one while writing the log line, ends in the catch, and the method
        // then reports false, so the caller treats the device as not in airplane mode.
        try {
            storage.writeLog(logFile, "Detectando o Modo Aviao...\r\n", true);
            // Up to API 16 the setting is read under the System key, later under the Global key;
            // the value is an int with default 0 when absent, and any non-zero value counts as on.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                return Settings.System.getInt(this.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                return Settings.System.getInt(this.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            }
        } catch (Exception e) {
            try {
                storage.writeLog(logFile, "Falha ao verificar modo Aviao " + e.getMessage() + "\r\n", true);
            } catch (Exception ex) {
                Log.e("flexxgpsTransport", ex.getMessage(), ex);
            }

            return false;
        }
    }

    // CHECA SE TEM INTERNET DISPONIVEL
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports both available and connected;
        // onStartCommand uses this as the gate for the whole upload run.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Created in onCreate and used for every config read, log write, listing, rename and move,
     * including from all three worker threads.
     */
    private FileManager storage;
    /**
     * Instance field, so a value resolved on an earlier start survives later starts of the same
     * service instance.
     */
    private String deviceId;


    @Override
    public IBinder onBind(Intent arg0) {
        // Binding always throws, so clients can only drive this service through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // SETANDO OS CAMINHOS DOS ARQUIVOS

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Manter os caminhos do android 5.1
            sentOrdersDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIADOS/";
            // Up to Android 5.1 the tree sits under the shared external storage root, for example
            // <root>/FLAGPS_BD/ENVIAR/ENVIAR as the order prefix to which an index, the timestamp
            // and .TXT are appended.
            orderFilePrefix = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR/ENVIAR";
            ordersDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR/";
            positionsDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR_GPS/";
            sentPositionsDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIADOS_GPS/";
            positionFilePrefix = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR_GPS/ENVIAR";
            positionFile = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR_GPS/ENVIAR.TXT";
            configFile = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/CONFIG.TXT";
            logFile = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/LOGS/LOGS.TXT";
            photosDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/IMAGEM/";
            sentPhotosDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/IMG_ENVIADAS/";
            photoFilePrefix = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/IMAGEM/IMG";
            sentPhotoPrefix = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/IMG_ENVIADAS/IMG";
        } else {
            // From Android 6 on, the same subtree sits under the app-specific external files
            // directory; the File returned is turned into its path by string concatenation.
            sentOrdersDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIADOS/";
            orderFilePrefix = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR/ENVIAR";
            ordersDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR/";
            positionsDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR_GPS/";
            sentPositionsDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIADOS_GPS/";
            positionFilePrefix = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR_GPS/ENVIAR";
            positionFile = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR_GPS/ENVIAR.TXT";
            configFile = getExternalFilesDir(null) + "/FLAGPS_BD/CONFIG.TXT";
            logFile = getExternalFilesDir(null) + "/FLAGPS_BD/LOGS/LOGS.TXT";
            photosDir = getExternalFilesDir(null) + "/FLAGPS_BD/IMAGEM/";
            sentPhotosDir = getExternalFilesDir(null) + "/FLAGPS_BD/IMG_ENVIADAS/";
            photoFilePrefix = getExternalFilesDir(null) + "/FLAGPS_BD/IMAGEM/IMG";
            sentPhotoPrefix = getExternalFilesDir(null) + "/FLAGPS_BD/IMG_ENVIADAS/IMG";
        }

        // Must come after the paths are set, because the log write just below needs both storage
        // and logFile.
        storage = new FileManager(this);


        Log.i("flexxgpsTransport", "FlexXGPSTransport --> onCreate()...");
        try {
            storage.writeLog(logFile, "Servico de Transporte Criado...\r\n", true);
        } catch (Exception ex) {
            Log.e("flexxgpsTransport", ex.getMessage(), ex);
        }

    }


    @Override
    public void onDestroy() {
        // Because onStartCommand calls stopSelf right after starting the upload threads, this can
        // run while they are still working; they hold their own references to storage and the
        // paths and keep going.
        super.onDestroy();
        Log.i("flexxgpsTransport", "Servico Finalizado...");
        try {
            storage.writeLog(logFile, "Servico Finalizado...\r\n", true);
        } catch (Exception ex) {
            Log.e("flexxgpsTransport", ex.getMessage(), ex);
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        super.onStartCommand(intent, flags, startId);

        // Without a usable network nothing is read or uploaded; only the airplane check, a log
        // line and a toast happen.
        if (this.isNetworkAvailable()) {// VERIFICA CONFIGURAÇAO DE INTERNET

            Log.i("flexxgpsTransport", "FlexXGPSTransport --> onStart()...");

            // LER A CONFIGURACAO

            try {

                storage.writeLog(logFile, "Servico de Transporte Iniciado...\r\n", true);

                // Config values are re-read on every start, so edits to the config file take
                // effect at the next start.
                this.sellerId = storage.readConfigValue(this.configFile, "ID_VEND");
                this.companyId = storage.readConfigValue(this.configFile, "ID_EMP");
                this.imei = storage.readConfigValue(this.configFile, "IMEI");
                this.driverName = storage.readConfigValue(this.configFile, "MOTORISTA");

                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


                // Without READ_PHONE_STATE, deviceId keeps whatever an earlier start stored in
                // this instance, null on the first start.
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Above API 28 the ANDROID_ID secure setting is used; on older versions the
                    // telephony device id is tried first, and the check below falls back to
                    // ANDROID_ID when it yields null.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    } else {
                        deviceId = manager.getDeviceId();
                    }
                    if (deviceId == null) {
                        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                } else {
                    storage.writeLog(logFile, "Unuário nao tem permissao para o buscar o IMEI ...\r\n", true);
                }

                // After this block, imei holds deviceId when there is one. Otherwise the IMEI read
                // from the config is kept.
                if (deviceId != null && !this.imei.equals(deviceId)) {
                    storage.writeLog(logFile, "Imei alterado pelo Usuario no arquivo config...\r\n", true);
                    this.imei = deviceId;
                }

                this.driverName = this.driverName.trim();

                if (this.driverName == null)
                    this.driverName = "x";

                // A blank or whitespace-only driver name becomes "x", which selects the
                // order-based endpoint set below.
                if (this.driverName.equals(""))
                    this.driverName = "x";

                // The base is joined to script names by plain concatenation, so it must already
                // end with a path separator; base B gives orderUrl Btracking_pedidos_android.php.
                this.connectionUrl = storage.readConfigValue(this.configFile, "STR_CONECT");

                // The photo endpoint is the same in both branches; only the order, log and
                // position scripts differ between the "x" case and a named driver.
                if (this.driverName.equals("x")) {// NAO SETOU MOTORISTA NO CONFIG
                    this.orderUrl = this.connectionUrl + "tracking_pedidos_android.php";
                    this.logUrl = this.connectionUrl + "tracking_logs_android.php";
                    this.photoUrl = this.connectionUrl + "tracking_fotos_android.php";

                    // Reassigned last because the three URLs above are built from its base value;
                    // moving this line earlier would put two script names into those URLs.
                    this.connectionUrl = this.connectionUrl + "tracking_posicao_android.php";
                } else {
                    this.orderUrl = this.connectionUrl + "tracking_entregas_android.php";
                    this.logUrl = this.connectionUrl + "tracking_logs_android_veiculo.php";
                    this.photoUrl = this.connectionUrl + "tracking_fotos_android.php";

                    this.connectionUrl = this.connectionUrl + "tracking_posicao_android_veiculo.php";
                }

                Log.i("flexxgpsTransport", this.connectionUrl);

                // Locale.US keeps the digits ASCII so the renamed file names stay predictable on
                // any device language.
                SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US);
                timestamp = sdf.format(new Date());

                String appVersionName = this.getPackageManager().getPackageInfo("flag.flexxgps.initialize", 0).versionName;
                // Sent as the version argument with every position and order upload, in the form
                // Versao(<versionName>).
                this.appVersion = "Versao(" + appVersionName + ")";

            } catch (Exception e) {
                // A failure here skips the rest of the config step, but the threads below still
                // start with whatever the static fields hold from an earlier start or their
                // initial empty strings.
                Log.e("flexxgpsTransport", e.getMessage(), e);
                try {
                    storage.writeLog(logFile, e.getMessage() + "_1\r\n", true);
                } catch (Exception ex) {
                    Log.e("flexxgpsTransport", ex.getMessage(), ex);
                }
            }

            // Uploads GPS files one at a time in listing order, each with its own request, and
            // moves each one only after the server's reply is checked.
            Thread posicaoTask = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        storage.writeLog(logFile, "Buscando Posicoes...\r\n", true);
                        Log.i("flexxgpsTransport", "Buscando Posicoes...");

                        // Names are relative to positionsDir, which is prefixed when each file is
                        // read and renamed; a null list means nothing to send.
                        String[] list = storage.listGpsFiles();

                        String resultado = "";
                        if (list != null) {
                            // A company id of exactly "x" is taken as an unregistered device, and
                            // no file of this kind is sent.
                            if (!companyId.equals("x")) { //CASO TENHA REGISTRADO ID_EMP


                                for (int i = 0; i < list.length; i++) {

                                    positionData = storage.readLines(positionsDir + list[i]);

                                    // Per-request copies; the LG branch below swaps only
                                    // requestData and reuses the rest for the log upload.
                                    String requestCompanyId = companyId;
                                    String requestSellerId = sellerId;
                                    String requestVersion = appVersion;
                                    String requestImei = imei;
                                    String requestData = positionData;

                                    storage.writeLog(logFile, "Tentando Enviar arquivo de posicoes..." + positionData.length() + " bytes\r\n", true);
                                    storage.writeLog(logFile, "String conexao..." + connectionUrl + "\r\n", true);

                                    ServerApi positionApi = new ServerApi(connectionUrl);

                                    storage.writeLog(logFile, "Conexao criada...\r\n", true);
                                    resultado = positionApi.postData(requestCompanyId, requestSellerId, requestVersion, requestImei, requestData);

                                    storage.writeLog(logFile, "Enviando dados Posicao...\r\n", true);

                                    // Trimmed so trailing whitespace or line breaks in the reply
                                    // do not defeat the equality tests below.
                                    resultado = resultado.trim();
                                    storage.writeLog(logFile, "Resultado..." + resultado + "\r\n", true);

                                    if (resultado != null) {
                                        Log.i("flexxgpsTransport", resultado);

                                        if (resultado.equals("OK")) { //CASO OK MOVE O ARQUIVO PARA OS ENVIADOS
                                            // The loop index keeps names distinct within one
                                            // start; the third file, i = 2, becomes ENVIAR2 plus
                                            // the timestamp plus .TXT, which is then moved into
                                            // sentPositionsDir.
                                            storage.renameFile(positionsDir + list[i], positionFilePrefix + i + timestamp + ".TXT");
                                            storage.moveFile(positionFilePrefix + i + timestamp + ".TXT", sentPositionsDir);
                                            storage.writeLog(logFile, "Arquivos de posicoes enviados...\r\n", true);

                                        } else if (resultado.equals("LG")) {
                                            // MOVE O ARQUIVO ENVIADO PARA OS ENVIADOS E ENVIA O CONTEUDO DO ARQUIVO DE LOGS
                                            storage.renameFile(positionsDir + list[i], positionFilePrefix + timestamp + ".TXT");
                                            // Unlike the OK branch, this name carries no index i,
                                            // so it depends only on the timestamp.
                                            storage.moveFile(positionFilePrefix + timestamp + ".TXT", sentPositionsDir);
                                            storage.writeLog(logFile, "Arquivo de posicao enviado...\r\n", true);

                                            // The whole log file is read and posted to logUrl with
                                            // the same ids; the reply only replaces resultado, and
                                            // nothing in this loop acts on it.
                                            positionData = storage.readFile(logFile);

                                            requestData = positionData;

                                            ServerApi logApi = new ServerApi(logUrl);

                                            resultado = logApi.postData(requestCompanyId, requestSellerId, requestVersion, requestImei, requestData);

                                            resultado = resultado.trim();

                                        } else {
                                            // Any other reply leaves the file in positionsDir, so
                                            // it is listed and sent again on a later start.
                                            try {
                                                storage.writeLog(logFile, resultado + "\r\n", true);
                                                storage.writeLog(logFile, "Erro - resultado posicao\r\n", true);
                                            } catch (Exception ex) {
                                                Log.e("flexxgpsTransport", ex.getMessage(), ex);
                                            }
                                        }
                                    } else {
                                        storage.writeLog(logFile, "Problemas com a conexao com a internet.\r\n", true);
                                    }
                                }

                            } else {
                                storage.writeLog(logFile, "Dispositivo nao registrado.\r\n", true);
                            }
                        } else {
                            storage.writeLog(logFile, "Nao existe arquivos de posicao a serem enviados.\r\n", true);
                        }

                    } catch (Exception e) {
                        // An exception ends the loop, so files after the failing one wait for the
                        // next start; the _2 suffix marks this thread in the log.
                        Log.e("flexxgpsTransport", e.getMessage(), e);
                        try {
                            storage.writeLog(logFile, e.getMessage() + "_2\r\n", true);
                        } catch (Exception ex) {
                            Log.e("flexxgpsTransport", ex.getMessage(), ex);
                        }
                    }
                }
            });

            posicaoTask.start();

            // Same pattern as the position thread, but for order files, with one ServerApi reused
            // for every file and only OK accepted.
            Thread pedidosTask = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        storage.writeLog(logFile, "Buscando Pedidos...\r\n", true);
                        String[] files = storage.listPendingFiles();

                        String resultado;
                        if (files != null) {

                            int numeroArquivos = files.length;

                            storage.writeLog(logFile, "Total de arquivos de pedidos: " + numeroArquivos + "\r\n", true);

                            if (!companyId.equals("x")) {// CASO ESTEJA REGISTRADO

                                storage.writeLog(logFile, "String conexao pedido..." + orderUrl + "\r\n", true);

                                ServerApi orderApi = new ServerApi(orderUrl);
                                for (int i = 0; i < files.length; i++) {
                                    Log.i("flexxgpsTransport", "FlexXGPSTransport Arquivo: " + files[i]);
                                    storage.writeLog(logFile, "FlexXGPSTransport Arquivo: " + files[i] + "\r\n", true);

                                    // Stored in a static field that any concurrent start's order
                                    // thread also writes; the value is passed straight to the
                                    // request on the next line.
                                    orderData = storage.readLines(ordersDir + files[i]);
                                    resultado = orderApi.postData(companyId, sellerId, appVersion, imei, orderData);
                                    resultado = resultado.trim();

                                    Log.i("flexxgpsTransport", "FlexXGPSTransport Resposta Pedido: |" + resultado + "|");
                                    storage.writeLog(logFile, "FlexXGPSTransport Resposta Pedido: |" + resultado + "|\r\n", true);

                                    if (resultado.equals("OK")) { //CASO OK MOVE O ARQUIVO PARA OS ENVIADOS
                                        // Renamed with index and timestamp, as with position
                                        // files, for example ENVIAR0 plus timestamp plus .TXT for
                                        // the first file, and then moved into sentOrdersDir.
                                        storage.renameFile(ordersDir + files[i], orderFilePrefix + i + timestamp + ".TXT");
                                        storage.moveFile(orderFilePrefix + i + timestamp + ".TXT", sentOrdersDir);
                                        storage.writeLog(logFile, "Arquivos de pedidos enviados...\r\n", true);
                                    } else {
                                        // The order file stays in ordersDir for a retry on a later
                                        // start; _4 marks a rejected order reply in the log.
                                        try {
                                            storage.writeLog(logFile, resultado + "_4\r\n", true);
                                        } catch (Exception ex) {
                                            Log.e("flexxgpsTransport", ex.getMessage(), ex);
                                        }
                                    }
                                }

                            } else {
                                storage.writeLog(logFile, "Dispositivo nao registrado.\r\n", true);
                            }
                        } else {
                            storage.writeLog(logFile, "Nao existe arquivos de pedidos a serem enviados.\r\n", true);
                        }

                    } catch (Exception e) {
                        // _3 marks an exception in the order thread, next to _1 for the config
                        // step and _2 for positions.
                        Log.e("flexxgpsTransport", e.getMessage(), e);
                        try {
                            storage.writeLog(logFile, e.getMessage() + "_3\r\n", true);
                        } catch (Exception ex) {
                            Log.e("flexxgpsTransport", ex.getMessage(), ex);
                        }
                    }
                }
            });

            pedidosTask.start();


            // Sends each image from photosDir as encoded content and moves it into sentPhotosDir
            // only on an OK reply.
            Thread photoTask = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        storage.writeLog(logFile, "Buscando fotos...\r\n", true);
                        Log.i("flexxgpsTransport", "Buscando Fotos...");
                        String[] listFile = storage.listImages();

                        String resultado = "";
                        if (listFile != null) {

                            int numeroArquivos = listFile.length;

                            storage.writeLog(logFile, "Total de arquivos de fotos: " + numeroArquivos + "\r\n", true);

                            if (!companyId.equals("x")) {// CASO ESTEJA REGISTRADO

                                storage.writeLog(logFile, "String conexao de fotos..." + photoUrl + "\r\n", true);

                                ServerApi photoApi = new ServerApi(photoUrl);
                                for (int i = 0; i < listFile.length; i++) {
                                    Log.i("flexxgpsTransport", "FlexXGPSTransport Arquivo: " + listFile[i]);
                                    storage.writeLog(logFile, "FlexXGPSTransport Arquivo: " + listFile[i] + "\r\n", true);

                                    photoPath = photosDir + listFile[i];
                                    // Uses the UTF-8 variant and passes the file name where the
                                    // other threads pass appVersion; the payload is whatever
                                    // encodeImage returns for the full path.
                                    resultado = photoApi.postDataUtf8(companyId, sellerId, listFile[i], imei, storage.encodeImage(photoPath));
                                    resultado = resultado.trim();

                                    Log.i("flexxgpsTransport", "FlexXGPSTransport Resposta Fotos: |" + resultado + "|");
                                    storage.writeLog(logFile, "FlexXGPSTransport Resposta Fotos: |" + resultado + "|\r\n", true);

                                    if (resultado.equals("OK")) { //CASO OK MOVE A FOTO PARA AS ENVIADAS
                                        // The photo keeps its own name with IMG in front and no
                                        // timestamp, so foto.jpg becomes IMGfoto.jpg inside
                                        // photosDir before being moved to sentPhotosDir.
                                        storage.renameFile(photosDir + listFile[i], photoFilePrefix + listFile[i]);
                                        storage.moveFile(photoFilePrefix + listFile[i], sentPhotosDir);
                                        storage.writeLog(logFile, "Arquivos de foto enviados...\r\n", true);
                                    } else {
                                        // A rejected photo stays in photosDir and is retried on a
                                        // later start.
                                        try {
                                            storage.writeLog(logFile, resultado + "_Renomear\r\n", true);
                                        } catch (Exception ex) {
                                            Log.e("flexxgpsTransport", ex.getMessage(), ex);
                                        }
                                    }
                                }

                            } else {
                                storage.writeLog(logFile, "Dispositivo nao registrado.\r\n", true);
                            }
                        } else {
                            storage.writeLog(logFile, "Nao existe arquivos de fotos a serem enviados.\r\n", true);
                        }

                    } catch (Exception e) {
                        Log.e("flexxgpsTransport", e.getMessage(), e);
                        try {
                            storage.writeLog(logFile, e.getMessage() + "_Fotos\r\n", true);
                        } catch (Exception ex) {
                            Log.e("flexxgpsTransport", ex.getMessage(), ex);
                        }
                    }


                }


            });

            photoTask.start();

            // Called on the main thread right after the three starts, without joining them; the
            // uploads go on in the background after the service is stopped.
            this.stopSelf();
        } else {// CASO NAO TENHA INTERNET

            try {

                // The airplane check only decides whether an extra log line is written; both cases
                // go on to the same message and toast.
                if (!isAirplaneModeOn()) {
                    onAirplaneModeOff();
                } else {
                    storage.writeLog(logFile, "Modo Aviao Detectado...\r\n", true);
                }

                storage.writeLog(logFile, "Nao foi detectada conexao com a internet...\r\n", true);
                // Shown directly because onStartCommand runs on the main thread, which a toast
                // needs.
                Toast.makeText(this, "Nao foi detectada conexao com a internet. Tente reiniciar o aparelho.", Toast.LENGTH_LONG).show();

            } catch (Exception ex) {
                Log.e("flexxgpsTransport", ex.getMessage(), ex);
            }


        }


        // After the process is killed, the system does not recreate the service on its own; the
        // next upload run needs a new start.
        return START_NOT_STICKY;
    }
}
