package flag.flexxgps.initialize;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

/**
 * Serviço que captura o nível da bateria do celular e grava no arquivo FLAGPS_BD/BATERIA.TXT a cada
 * mudança do nível informada pelo sistema.
 * A gravação no arquivo é feita pela classe FileManager.
 */
public class FlexXGPSBattery extends Service {
    // Variável referente à classe FileManager, classe responsável por gravar e ler os dados no arquivo
    private FileManager fileManager;
    // Caminho do arquivo onde o nível da bateria é gravado, ex: .../FLAGPS_BD/BATERIA.TXT
    private String batteryPath;
    // Caminho do arquivo onde o log é gravado, ex: .../FLAGPS_BD/LOGS/LOGS.TXT
    private String batteryLogPath;


    /**
     * Método sobrescrito da Service,
     * A partir daqui iniciamos as variáveis de ambiente, pegamos o diretório de armazenamento externo, e consultamos a versão da API Android
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // LOLLIPOP_MR1 (22) is the same split FlexXGPSConfig uses, so this service and the
        // configuration screen build the same FLAGPS_BD tree. Up to 22 it sits under shared
        // external storage; from 23 it sits under the app's own external files directory.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            this.batteryPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/BATERIA.TXT";
        else
            this.batteryPath = getExternalFilesDir(null) + "/FLAGPS_BD/BATERIA.TXT";

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            this.batteryLogPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/LOGS/LOGS.TXT";
        else
            this.batteryLogPath = getExternalFilesDir(null) + "/FLAGPS_BD/LOGS/LOGS.TXT";

        // The fileManager and both paths must be set before registerReceiver. BATTERY_CHANGED is a
        // sticky broadcast, so the receiver can run right after registration and already needs
        // them.
        this.fileManager = new FileManager(this);

        Log.i("flexxgpsBattery","FlexXGPSBattery --> onCreate()...");
        // Registra a broadcast action android.intent.action.BATTERY_CHANGED, quando o sistema enviar uma
        // intenção com esta action a nossa aplicação que tem a BroadcastReceiver irá captura-la
        this.registerReceiver(this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    }

    /**
     * BroadcastReceiver que captura toda vez que o sistema manda uma intent com android.intent.action.BATTERY_CHANGED
     * este método sempre é executado quando o nível da bateria muda, ele verifica o nível atual da
     * bateria e grava no arquivo FLAGPS_BD/BATERIA.TXT
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The raw EXTRA_LEVEL is stored as-is, with no division by EXTRA_SCALE. If the extra
            // is missing, 0 is written.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            // The file keeps only the latest level because each call overwrites it. A failed write
            // loses one reading, and the next level change writes again.
            try {
                Log.i("flexxgpsBattery","FlexXGPSBattery --> Gravando bateria...  " + level);
                // Chama o método da classe de manipulação de arquivo, e passa como parâmetro o diretório de onde irá salvar,
                // a informação que será salva e o parâmetro false que significa que vamos SOBRESCREVER o arquivo
                fileManager.writeFile(batteryPath, String.valueOf(level), false);
            } catch (Exception ex){
                // Falhas na gravação são ignoradas
            }
        }
    };


    /**
     * Método executado quando o serviço é iniciado, gravamos uma mensagem no log e retornamos o valor 2
     * (START_NOT_STICKY) para o Android
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.i("flexxgpsBattery","FlexXGPSBattery --> onStart()...");
        // Retorna o valor 2 (START_NOT_STICKY): o Android não recria o serviço automaticamente
        return START_NOT_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.batteryReceiver);
        Log.i("flexxgpsBattery","FlexXGPSBattery --> Servico Finalizado...");

        // This log write appends, so each stop of the service adds one line to LOGS.TXT.
        try {
            // Chama o método da classe de manipulação de arquivo, e passa como parâmetro o diretório de onde irá salvar,
            // a informação que será salva e o parâmetro true que significa que vamos ATUALIZAR o arquivo e não sobrescreve-lo
            fileManager.writeLog(batteryLogPath,  "Servico FlexXGPSBattery Finalizado...\r\n", true);
        } catch (Exception ex){
            Log.e("flexxgpsBattery",ex.getMessage(), ex);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only meant to be started. Any bindService call to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
