package flag.flexxgps.initialize;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Tela de configuração do aplicativo. Esta classe lê o identificador do dispositivo (IMEI ou Android Id),
 * consulta no servidor a configuração associada a ele (Empresa, Vendedor, tempos e Motorista) e grava
 * essa configuração no arquivo CONFIG.TXT.
 * Além disso, também é nesta classe que fazemos a criação de todas as pastas para o armazenamento dos dados no celular,
 * e ao ser finalizada ela inicia o IniciarFlexXGPSService.
 */

public class FlexXGPSConfig extends Activity implements View.OnClickListener {

    //* Variável referente ao IMEI, recebe o IMEI do dispositivo
    private String androidId;
    // Variável referente a classe FileManager, classe responsável por gravar e ler os dados no arquivo
    private FileManager fileManager;
    // Caminho do arquivo de log, ex: .../FLAGPS_BD/LOGS/LOGS.TXT
    private String logPath;
    // Caminho da pasta base dos dados, ex: .../FLAGPS_BD/
    private String baseDir;
    // Caminho do arquivo de configuração, ex: .../FLAGPS_BD/CONFIG.TXT
    private String configPath;
    // Caminho da pasta dos Logs, ex: .../FLAGPS_BD/LOGS/
    private String logDir;
    // Caminho da pasta das mensagens lidas, ex: .../FLAGPS_BD/MENSAGEM/LIDOS/
    private String readMessagesDir;
    // Caminho da pasta das mensagens a enviar, ex: .../FLAGPS_BD/MENSAGEM/AENVIAR/
    private String sendMessagesDir;
    // Caminho da pasta das mensagens recebidas, ex: .../FLAGPS_BD/MENSAGEM/RECEBIDOS/
    private String receivedMessagesDir;
    // Caminho da pasta das mensagens enviadas, ex: .../FLAGPS_BD/MENSAGEM/ENVIADOS/
    private String sentMessagesDir;
    // Caminho da pasta base das mensagens, ex: .../FLAGPS_BD/MENSAGEM/
    private String messageDir;
    // Caminho da pasta dos dados do GPS que foram enviados ao servidor, ex: .../FLAGPS_BD/ENVIADOS_GPS/
    private String sentGpsDir;
    // Caminho da pasta dos dados do GPS a serem enviados ao servidor, ex: .../FLAGPS_BD/ENVIAR_GPS/
    private String sendGpsDir;
    // Caminho da pasta dos dados já enviados ao servidor, ex: .../FLAGPS_BD/ENVIADOS/
    private String sentDir;
    // Caminho da pasta dos dados a enviar ao servidor, ex: .../FLAGPS_BD/ENVIAR/
    private String sendDir;
    // Caminho da pasta dos clientes, ex: .../FLAGPS_BD/CLIENTES/
    private String clientsDir;
    // Caminho da pasta das imagens, ex: .../FLAGPS_BD/IMAGEM/
    private String imageDir;
    // Caminho da pasta das imagens enviadas, ex: .../FLAGPS_BD/IMG_ENVIADAS/
    private String sentImagesDir;
    // Variável que contém o ID do IMEI configurado na tela, representa o ID que será enviado ao servidor
    private TextView imeiView;
    // Variável que contém o ID da empresa que possui o aplicativo
    private TextView companyView;
    // Variável que contém o Vendedor que esta usando o aplicativo
    private TextView sellerView;
    // Variável que contém o tempo de leitura do GPS
    private String readInterval;
    // Variável que contém a distância de leitura do GPS
    private String distanceInterval;
    // Variável que contém o tempo de Trasmissão
    private String transmitInterval;
    // Variável que contém a URL do servidor
    private String serverUrl;
    // Variável que contém o Motorista associado ao IMEI lido
    private String driverName;
    //O Handler é usado para receber a comunicação entre a thread com a main, através de mensagem
    static Handler responseHandler;
    // Variável que contém a URL para consulta de configuração no servidor (STR_CONECT + tracking_config_android.php)
    private static String trackingUrl = "";
    // Variável que informa se a configuração do serviço foi carregada ou não
    private Boolean configLoaded = false;




    /**
     * Aqui realizamos a configuração inicial do aplicativo, criamos as pastas necessárias para armazenar
     * os dados e, se o arquivo de configuração ainda não existir, capturamos o IMEI do dispositivo e
     * gravamos a configuração padrão. Por fim os valores gravados são exibidos na tela.
     */
    private void loadConfig()
    {
        try{
            // The folders are created on every call, before the existence check. This way, a
            // missing folder is recreated even when CONFIG.TXT already exists.
            fileManager.createDirectory(clientsDir);
            fileManager.createDirectory(sendDir);
            fileManager.createDirectory(sentDir);
            fileManager.createDirectory(sendGpsDir);
            fileManager.createDirectory(sentGpsDir);
            fileManager.createDirectory(messageDir);
            fileManager.createDirectory(receivedMessagesDir);
            fileManager.createDirectory(sendMessagesDir);
            fileManager.createDirectory(readMessagesDir);
            fileManager.createDirectory(sentMessagesDir);
            fileManager.createDirectory(logDir);
            fileManager.createDirectory(imageDir);
            fileManager.createDirectory(sentImagesDir);

            // Defaults are written only on the first run. An existing CONFIG.TXT is never changed
            // here; it is only rewritten by the second click in onClick.
            if(!fileManager.fileExists(configPath))
            {
                // CONFIG.TXT must exist before the appending writes below, which add one key per
                // line in a fixed order.
                fileManager.createFile(baseDir, "CONFIG.TXT");
                fileManager.createFile(logDir, "LOGS.TXT");

                // Iniciamos a classe TelephonyManager, onde iremos pegar a informação do IMEI
                final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
                // The value stays empty when the identifier permission is missing. In that case
                // the file gets "IMEI=" with nothing after it.
                String deviceId = "";

                // The identifier is read only on this branch. The other branch only writes a log
                // line.
                if (PermissionChecker.checkSelfPermission(FlexXGPSConfig.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // Pega o Android Id para ser usado para a consulta no servidor
                    if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P)) {
                        // A partir de Android 10
                        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    } else {
                        // Up to Android 9 (P) the telephony device id is used. Above P, ANDROID_ID
                        // is used.
                        deviceId = telephonyManager.getDeviceId();
                    }

                    // A null or empty id from either source falls back to ANDROID_ID.
                    if(deviceId == null || deviceId.isEmpty())
                    {
                        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    }

                }
                else {
                    // Chama o método da classe de manipulação de arquivo, e passa como parâmetro o diretório de onde irá salvar,
                    // a informação que será salva e o parâmetro true que significa que vamos ATUALIZAR o arquivo e não sobrescreve-lo
                    fileManager.writeLog(logPath, "Unuário nao tem permissao para o buscar o IMEI ...\r\n", true);
                }

                Log.e("flexxgpsConfig","IMEI Buscado: " + deviceId);

                // Como ainda não temos a configuração com o IMEI informado nós gravamos o IMEI lido
                fileManager.writeFile(configPath, "IMEI=" + deviceId + "\r\n", true);
                // "x" is the value onClick treats as not yet registered, for both ID_VEND and
                // ID_EMP.
                fileManager.writeFile(configPath, "ID_VEND=x\r\n", true);
                fileManager.writeFile(configPath, "ID_EMP=x\r\n", true);
                // Grava o Tempo de leitura padrão como 5
                fileManager.writeFile(configPath, "TEMPO_LEITURA=5\r\n", true);
                // This is the default TEMPO_LEITURA_DIST. The server response replaces it on the
                // second click in onClick.
                fileManager.writeFile(configPath, "TEMPO_LEITURA_DIST=20\r\n", true);
                // Grava o Tempo de transmissão padrão como 300s ou 5 minutos
                fileManager.writeFile(configPath, "TEMPO_TRANS=300\r\n", true);
                // Grava a String base para a conexão com o serviço
                fileManager.writeFile(configPath, "STR_CONECT=https://tracking.example/\r\n", true);
                // Grava o tipo de servidor, normalmente em branco
                fileManager.writeFile(configPath, "SISTEMA_FORCA=\r\n", true);
                // Grava o caminho onde o Sistema de Força está esperando o arquivo vindo da transmissão
                fileManager.writeFile(configPath, "SISTEMA_FORCA_PATH=\r\n", true);
                // Grava o caminho do arquivo para mandar para o servidor
                fileManager.writeFile(configPath, "HOT_HOST_PATH=\r\n", true);
                // Por último grava o motorista, como o motorista ainda não e conhecimento grava vazio
                fileManager.writeFile(configPath, "MOTORISTA=" , true);

                // This toast shows only on a first run, after the defaults were written.
                Toast.makeText(FlexXGPSConfig.this, "Reinicie o Dispositivo para iniciar a Aplicacao.", Toast.LENGTH_LONG).show();
            }

        } catch(Exception ex){
            // Mostra a mensagem de erro
            try {
                // Any failure in folder or default creation ends up here. The fields below are
                // still filled from whatever CONFIG.TXT holds.
                Log.i("flexxgpsConfig",ex.getMessage());

                // Chama o método da classe de manipulação de arquivo, e passa como parâmetro o diretório de onde irá salvar,
                // a informação que será salva e o parâmetro true que significa que vamos ATUALIZAR o arquivo e não sobrescreve-lo
                fileManager.writeLog(logPath,ex.getMessage() + "\r\n",true);
                Toast.makeText(FlexXGPSConfig.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception ex2){
                Log.e("flexxgpsConfig",ex2.getMessage(), ex2);
            }
        }

        // Localiza os campos da tela onde serão exibidos o IMEI, a Empresa e o Vendedor
        imeiView = findViewById(R.id.imei);
        // The view lookups sit outside the first try, so the fields exist for onClick even when
        // folder or file creation failed.
        companyView = findViewById(R.id.empresa);
        sellerView = findViewById(R.id.vendedor);

        // If CONFIG.TXT could not be read, the fields stay blank. onClick then treats an empty
        // seller as an unregistered device.
        try {
            // Pega o valor do IMEI, Vendedor e Empresa no arquivo
            String imei =  fileManager.readConfigValue(configPath, "IMEI");
            String idEmp =  fileManager.readConfigValue(configPath, "ID_EMP");
            String vend =  fileManager.readConfigValue(configPath, "ID_VEND");

            imeiView.setText(imei);
            companyView.setText(idEmp);
            sellerView.setText(vend);

        } catch (Exception ex)
        {
            Log.e("flexxgpsConfig",ex.getMessage());
            Toast.makeText(FlexXGPSConfig.this, ex.getMessage(), Toast.LENGTH_SHORT).show();

        }


        // Atribui o clique do botão ao evento do OnClick da classe
        findViewById(R.id.salvar).setOnClickListener(this);
    }


    /**
     * Método que abre uma janela para o usuário confirmar o Fechamento do aplicativo,
     * Esta tela deve ser aberta ao usuário clicar no comando Back do aparelho, ao confirmar
     * é chamado o método confirmExit()
     */
    private void showLocationDialog()
    {
        try{
            // Cria um Alert Dialog com o botão Sim e Não, cada um tendo uma
            // ação representada pelo método
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Only "Sim" leads to confirmExit. "Não" just closes the dialog and leaves the screen
            // open.
            builder.setMessage("Este aplicativo coleta dados de localização para habilitar o recurso de calcular o trajeto. Mesmo quando o aplicativo está fechado ou não está em uso. Deseja continuar?")
                    .setTitle("Atenção");
            // Aqui definimos que mensagem vai aparecer ao usuário e qual botão ele vai clicar
            // para que o Alert Dialog morra ou continue na tela
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                // Do something when user agrees
                public void onClick(DialogInterface dialog, int which)
                {
                    // Confirma a saída da tela
                    FlexXGPSConfig.this.confirmExit();
                }
            });

            // No action is needed because the dialog dismisses itself on either button.
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancel the AlertDialog
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception ex)
        {
            Log.i("flexxgpsConfig",ex.getMessage());
            Toast.makeText(FlexXGPSConfig.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tratamento do modo avião, ainda sem implementação.
     **/
    private void handleAirplaneMode()
    {

    }

    /**
     * Verifica se o modo avião está ligado, esta verificação deve ser executada antes de realizar qualquer
     * conexão de Rede
     **/
    private boolean isAirplaneModeOn()
    {
        // Both branches read the same setting. A nonzero value means airplane mode is on, and a
        // missing setting counts as off.
        try
        {
            // Até Android 4.1
            if ((Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN)) {
                return Settings.System.getInt(getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            } else {
                // A partir do Android 4.2
                return Settings.System.getInt(getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            }

        } catch (Exception ex)
        {
            try {
                fileManager.writeLog(logPath,"Falha ao verificar modo Aviao " + ex.getMessage() + "\r\n",true);
            } catch (Exception logex)
            {
                Log.e("flexxgpsConfig",logex.getMessage(), logex);
            }
            // A failed check reports airplane mode as off, so the caller only logs the missing
            // network.
            return false;
        }

    }

    /**
     * Método que faz a verificação inicial da permissão de ler o IMEI; se ela ainda não foi concedida
     * são solicitadas as permissões de telefone, localização e armazenamento, do contrário a
     * configuração é carregada.
     */
    private void requestPhonePermission()
    {
        // Verifica se a permissão de ler o estado do telefone já foi concedida.
        if (PermissionChecker.checkSelfPermission(FlexXGPSConfig.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            // The request is made again after an earlier denial too, so the screen can still load.
            // Solicita as permissões, a resposta chega em onRequestPermissionsResult
            ActivityCompat.requestPermissions(FlexXGPSConfig.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        } else {
            //Carrega Configuração
            loadConfig();
        }

    }

    /**
     * Método sobrescrito do botão Back, ao clicar no botão Back será chamado o método que irá
     * montar a janela para perguntar se o usuário deseja realmente sair do aplicativo.
     */
    @Override
    public void onBackPressed()
    {
        // Precisamos capturar o comando back para poder passar uma mensagem para o usuário, confirmando se ele realmente esta saindo
        try
        {
            // The Back key does not close the screen by itself. It closes only through confirmExit
            // after the user taps "Sim".
            showLocationDialog();
        } catch (Exception ex)
        {
            Log.i("flexxgpsConfig",ex.getMessage());
            Toast.makeText(FlexXGPSConfig.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Ao clicar no botão Salvar o aplicativo deve buscar ao servidor, uma configuração,
     * se a configuração estiver ok, mostra o IMEI e o Vendedor associado na tela e altera
     * o texto do botão; num segundo clique a configuração será salva no arquivo.
     * Ao mudar o Vendedor os dados locais gravados são apagados.
     */
    public void onClick(View v) {
        // Verifica se a rede esta disponível
        if (isNetworkAvailable())
        {
            // Cria o Handler que trata a resposta da thread.
            responseHandler = new Handler() {
                // This Handler is created on the main thread, so handleMessage runs on the main
                // thread and can update the views. It replaces the previous static handler on
                // every click, and the request thread posts to whichever handler is current when
                // it finishes.
                public void handleMessage(Message msg) {
                    try{
                        // A null response from the request thread leaves the screen and
                        // configLoaded unchanged.
                        String textResponse = (String)msg.obj;
                        if(textResponse != null){
                            //parser
                            String[] info = textResponse.trim().split("\\|");
                            //configuração
                            String imei = info[1];
                            // The response is pipe-separated, and field 0 is not used. The fields
                            // are 1 IMEI, 2 seller, 3 company, 4 read time, 5 transmit time, 6
                            // distance, 7 server URL and 8 driver. For example,
                            // "0|A1|V9|E2|5|300|20|u|D" gives seller V9, company E2, TEMPO_TRANS
                            // 300 and TEMPO_LEITURA_DIST 20. A response with fewer than 9 fields
                            // throws, and the error is only logged.
                            String idEmp = info[3];
                            String vendedor = info[2];
                            readInterval = info[4];
                            distanceInterval = info[6];
                            transmitInterval = info[5];
                            serverUrl = info[7];
                            driverName = info[8];

                            // Exibe o IMEI lido na tela
                            imeiView.setText(imei);

                            // The save step is enabled only when both company and seller differ
                            // from "x". Otherwise the values are only shown and the next click
                            // fetches again.
                            if(!idEmp.equals("x") && !vendedor.equals("x")){
                                // Exibe o ID da Empresa lida na tela
                                companyView.setText(idEmp);
                                // Verifica se o vendedor é diferente do que já esta salvo na tela
                                if(!sellerView.getText().equals(vendedor)){
                                    // Apaga os dados locais gravados
                                    fileManager.deleteFiles(logDir);
                                    // Logs and the GPS, data and image queues are cleared when the
                                    // seller changes. Client and message folders are left in
                                    // place.
                                    fileManager.deleteFiles(sendGpsDir);
                                    fileManager.deleteFiles(sendDir);
                                    fileManager.deleteFiles(sentDir);
                                    fileManager.deleteFiles(sentGpsDir);
                                    fileManager.deleteFiles(imageDir);
                                    fileManager.deleteFiles(sentImagesDir);
                                }
                                // Exibe o Vendedor lido na tela
                                sellerView.setText(vendedor);
                                ((Button) findViewById(R.id.salvar)).setText(R.string.salvar);
                                // Informa que a configuração foi carregada
                                configLoaded = true;

                            } else {
                                // Exibe o ID da Empresa lida na tela
                                companyView.setText(idEmp);
                                // Exibe o Vendedor lido na tela
                                sellerView.setText(vendedor);
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.e("flexxgpsConfig",e.getMessage());
                    }
                    // The outer catch does not cover this call, so it runs even when parsing
                    // fails.
                    super.handleMessage(msg);
                }
            };
            // configLoaded makes this a two-click flow. The first click fetches from the server,
            // and the handler sets the flag only for a registered device. The second click writes
            // CONFIG.TXT and clears the flag, so a third click fetches again.
            try
            {
                // A configuração só é carregada e salva se ela ainda não tiver sido carregada
                if(!configLoaded){
                    // Iniciamos a classe TelephonyManager, onde iremos pegar a informação do IMEI
                    final TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
                    // Se não tiver a permissão para ler o IMEI não iremos carregar o mesmo
                    if (PermissionChecker.checkSelfPermission(FlexXGPSConfig.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        return;
                    }

                    // Pega o Android Id para ser usado para a consulta no servidor
                    if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P)) {
                        // A partir de Android 10
                        androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    } else {
                        // This uses the same identifier rule as loadConfig: device id up to
                        // Android 9, ANDROID_ID above that, and ANDROID_ID whenever the first
                        // source gives null or empty.
                        androidId = telephonyManager.getDeviceId();
                    }

                    if(androidId == null || androidId.isEmpty())
                    {
                        androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    }


                    // The file name is appended with no separator, so STR_CONECT must end with
                    // "/". For example, "h/" becomes "h/tracking_config_android.php".
                    trackingUrl = fileManager.readConfigValue(configPath, "STR_CONECT");
                    trackingUrl += "tracking_config_android.php";

                    // Instanciamos uma Thread que irá realizar a conexão e enviar
                    // a resposta do servidor para o Handler
                    final String requestId = androidId;

                    // Instancia uma Thread aqui e realiza a conexão.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ServerApi task = new ServerApi(trackingUrl);

                                // The network call runs off the main thread, and only the result
                                // goes back to the main thread through the handler.
                                String response = task.postData(requestId, "", "","","");

                                // prepara a mensagem
                                Message msg = Message.obtain();
                                msg.obj = response;
                                // A failure here is only logged. No message reaches the handler,
                                // so the screen stays as it was.
                                responseHandler.sendMessage(msg);

                            } catch (Exception ex) {
                                //show error
                                Log.e("flexxgpsConfig",ex.getMessage());
                            }
                        }
                    }).start();
                } else{
                    // An empty seller means nothing usable was loaded. In that case nothing is
                    // written and configLoaded stays true.
                    if(sellerView.getText().toString().isEmpty()){
                        Toast.makeText(FlexXGPSConfig.this, "Dispositivo nao registrado.", Toast.LENGTH_SHORT).show();
                    } else{
                        // Recria o arquivo de configuração com os dados recebidos do servidor
                        fileManager.createFile(baseDir, "CONFIG.TXT");
                        // The keys are written in the same order as the first-run defaults. IMEI,
                        // seller and company come from the screen fields, and the rest come from
                        // the last server response.
                        fileManager.writeFile(configPath, "IMEI=" + imeiView.getText() + "\r\n", true);
                        fileManager.writeFile(configPath, "ID_VEND=" + sellerView.getText() + "\r\n", true);
                        fileManager.writeFile(configPath, "ID_EMP=" + companyView.getText() + "\r\n", true);
                        fileManager.writeFile(configPath, "TEMPO_LEITURA=" + readInterval + "\r\n", true);
                        fileManager.writeFile(configPath, "TEMPO_LEITURA_DIST=" + distanceInterval + "\r\n", true);
                        fileManager.writeFile(configPath, "TEMPO_TRANS=" + transmitInterval + "\r\n", true);
                        fileManager.writeFile(configPath, "STR_CONECT=" + serverUrl + "\r\n", true);
                        // These three keys are reset to empty on every save.
                        fileManager.writeFile(configPath, "SISTEMA_FORCA=" + "\r\n", true);
                        fileManager.writeFile(configPath, "SISTEMA_FORCA_PATH=" + "\r\n", true);
                        fileManager.writeFile(configPath, "HOT_HOST_PATH=" + "\r\n", true);
                        // MOTORISTA is the last line and has no line terminator, the same as in
                        // the defaults.
                        fileManager.writeFile(configPath, "MOTORISTA=" + driverName, true);

                        // The log folder is emptied first, so after a save the log starts with the
                        // line below.
                        fileManager.deleteFiles(logDir);
                        fileManager.writeLog(logPath,"Configuracao Alterada pelo Usuario" + "\r\n",true);
                        Toast.makeText(FlexXGPSConfig.this, "Configuracao Gravada com Sucesso", Toast.LENGTH_SHORT).show();
                        ((Button) findViewById(R.id.salvar)).setText(R.string.atualizar);
                        // Clearing the flag means the next click queries the server again instead
                        // of rewriting the file.
                        configLoaded = false;
                    }
                }

            } catch(Exception ex)
            {
                Log.e("flexxgpsConfig",ex.getMessage());
                Toast.makeText(FlexXGPSConfig.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }
        else {
            // Se a Rede não estiver Disponível, registramos no log e avisamos o usuário
            try {
                // Verifica se o modo avião esta ligado
                if(isAirplaneModeOn()){
                    // The network-failure log and toast below run whether or not airplane mode is
                    // on.
                    handleAirplaneMode();
                }

                // Chama o método da classe de manipulação de arquivo, e passa como parâmetro o diretório de onde irá salvar,
                // a informação que será salva e o parâmetro true que significa que vamos ATUALIZAR o arquivo e não sobrescreve-lo
                fileManager.writeLog(logPath,"Nao foi detectada conexao com a internet..." + "\r\n",true);
                Toast.makeText(FlexXGPSConfig.this, "Nao foi detectada conexao com a internet. Tente reiniciar o aparelho.", Toast.LENGTH_SHORT).show();
            } catch (Exception ex){
                Log.e("flexxgpsConfig",ex.getMessage(), ex);
            }
        }

    }

    /**
     * Método Principal, executado ao abrir a página: define os diretórios de dados,
     * exibe o título com a versão do aplicativo e verifica as permissões.
     **/
     @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Caso uma excessão aconteça ela será mostrada em tela e escrita no arquivo de log.
        try {

            // requestWindowFeature must run before setContentView, or Android throws. The result
            // decides below whether the custom title layout is applied.
            boolean featureWasRequested = this.requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);

            // All paths below must be set before requestPhonePermission, because loadConfig and
            // onClick use them.
            setContentView(R.layout.activity_flexxgps_config);

            // Verifica qual e a versão do Android para ver como deve tratar as gravações e direcionar os diretórios
            if ((Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)) {
                // Até Android 5.1
                // Atribui o carminhamento do arquivo de LOGS do aplicativo
                this.logPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/LOGS/LOGS.TXT";
                // Atribui o caminho da pasta base dos dados
                this.baseDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/";
                // Atribui o caminho do arquivo de configuração
                this.configPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/CONFIG.TXT";
                // Atribui o caminho onde o log será gravado
                this.logDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/LOGS/";
                // Atribui o caminho onde será gravado as mensagens lidas do Servidor
                this.readMessagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/LIDOS/";
                // Atribui o caminho onde será gravado as mensagens salvas para serem enviadas para o Servidor
                this.sendMessagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/AENVIAR/";
                // Atribui o caminho onde será gravado as mensagens recebidas do Servidor
                this.receivedMessagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/RECEBIDOS/";
                // Atribui o caminho onde será gravado as mensagens que foram enviadas para o Servidor
                this.sentMessagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/ENVIADOS/";
                // Atribui o caminho da pasta base das mensagens
                this.messageDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/MENSAGEM/";
                // Atribui o caminho onde será gravado dos dados do GPS que já foram enviados para o servidor
                this.sentGpsDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIADOS_GPS/";
                // Atribui o caminho onde será gravado dos dados do GPS para serem enviados para o servidor
                this.sendGpsDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR_GPS/";
                // Atribui o caminho onde será gravado dos dados já enviados para o servidor
                this.sentDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIADOS/";
                // Atribui o caminho onde será gravado dos dados para o servidor
                this.sendDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR/";
                // Atribui o caminho onde será gravado dos dados dos clientes
                this.clientsDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/CLIENTES/";
                // Atribui o caminho das imagens
                this.imageDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/IMAGEM/";
                // Atribui o caminho onde será as imagens já enviadas para o servidor
                this.sentImagesDir = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/IMG_ENVIADAS/";
            } else {
                // A partir do Android 6.0
                // Atribui o carminhamento do arquivo de LOGS do aplicativo
                this.logPath = getExternalFilesDir(null) + "/FLAGPS_BD/LOGS/LOGS.TXT";
                // Atribui o caminho da pasta base dos dados
                this.baseDir = getExternalFilesDir(null) + "/FLAGPS_BD/";
                // Atribui o caminho do arquivo de configuração
                this.configPath = getExternalFilesDir(null) + "/FLAGPS_BD/CONFIG.TXT";
                // Atribui o caminho onde o log será gravado
                this.logDir = getExternalFilesDir(null) + "/FLAGPS_BD/LOGS/";
                // Atribui o caminho onde será gravado as mensagens lidas do Servidor
                this.readMessagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/LIDOS/";
                // Atribui o caminho onde será gravado as mensagens salvas para serem enviadas para o Servidor
                this.sendMessagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/AENVIAR/";
                // Atribui o caminho onde será gravado as mensagens recebidas do Servidor
                this.receivedMessagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/RECEBIDOS/";
                // Atribui o caminho onde será gravado as mensagens que foram enviadas para o Servidor
                this.sentMessagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/ENVIADOS/";
                // Atribui o caminho da pasta base das mensagens
                this.messageDir = getExternalFilesDir(null) + "/FLAGPS_BD/MENSAGEM/";
                // Atribui o caminho onde será gravado dos dados do GPS que já foram enviados para o servidor
                this.sentGpsDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIADOS_GPS/";
                // Atribui o caminho onde será gravado dos dados do GPS para serem enviados para o servidor
                this.sendGpsDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR_GPS/";
                // Atribui o caminho onde será gravado dos dados já enviados para o servidor
                this.sentDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIADOS/";
                // Atribui o caminho onde será gravado dos dados para o servidor
                this.sendDir = getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR/";
                // Atribui o caminho onde será gravado dos dados dos clientes
                this.clientsDir = getExternalFilesDir(null) + "/FLAGPS_BD/CLIENTES/";
                // Atribui o caminho das imagens
                this.imageDir = getExternalFilesDir(null) + "/FLAGPS_BD/IMAGEM/";
                // Atribui o caminho onde será as imagens já enviadas para o servidor
                this.sentImagesDir = getExternalFilesDir(null) + "/FLAGPS_BD/IMG_ENVIADAS/";
            }

            // The fileManager is created after the paths and before requestPhonePermission, whose
            // loadConfig needs it. If an exception happens before this line, the writeLog in the
            // catch fails too, and only Log.e reports it.
            this.fileManager = new FileManager(this);

            // Pega a versão do Aplicativo para Exibir no titulo da Activity
            PackageInfo pInfo = getPackageManager().getPackageInfo( "flag.flexxgps.initialize" , 0);
            // The package name is fixed here. If it does not match the installed package, the
            // exception skips the title and the permission check.
            String version = pInfo.versionName;

            String titulo = "FlexXGPS - Versao: " + version;

            // The custom title layout can only be set when the window feature was granted.
            if (featureWasRequested) {
                this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                        R.layout.titulo);
            }

            TextView myTitleText = findViewById(R.id.myTitle);

            // R.id.myTitle exists only when the custom title layout was applied.
            if (myTitleText != null) {
                myTitleText.setText(titulo);
            }

            requestPhonePermission();

        } catch (Exception ex)
        {
            try {
                Log.i("flexxgpsConfig",ex.getMessage());
                // Chama o método da classe de manipulação de arquivo, e passa como parâmetro o diretório de onde irá salvar,
                // a informação que será salva e o parâmetro true que significa que vamos ATUALIZAR o arquivo e não sobrescreve-lo
                fileManager.writeLog(logPath,ex.getMessage() + "\r\n",true);
                Toast.makeText(FlexXGPSConfig.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception ex2){
                Log.e("flexxgpsConfig",ex2.getMessage(), ex2);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Every destroy of this screen starts the tracking service, on Android 10 or later only
        // once background location is granted. The first two branches differ only in their log text.
        super.onDestroy();
        try
        {
            if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)) {
                if (PermissionChecker.checkSelfPermission(FlexXGPSConfig.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;
                // Chama o método da classe de manipulação de arquivo, e passa como parâmetro o diretório de onde irá salvar,
                // a informação que será salva e o parâmetro true que significa que vamos ATUALIZAR o arquivo e não sobrescreve-lo
                fileManager.writeLog(logPath, " FlexXGPSConfig--> Finalizado 10.0 ou superior" + "\r\n", true);

                // Inicia o serviço de rastreamento em primeiro plano
                Intent serviceUpdate = new Intent(FlexXGPSConfig.this, IniciarFlexXGPSService.class);
                // From Android 8 a background start must use startForegroundService.
                startForegroundService(serviceUpdate);

            } else if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) { // Do Android 8 até o 9
                fileManager.writeLog(logPath, " FlexXGPSConfig--> Finalizado 8.0 ate 10.0" + "\r\n", true);
                // Inicia o serviço de rastreamento em primeiro plano
                Intent serviceUpdate = new Intent(FlexXGPSConfig.this, IniciarFlexXGPSService.class);
                startForegroundService(serviceUpdate);
            } else { // Abaixo do Android 8
                // Chama o método da classe de manipulação de arquivo, e passa como parâmetro o diretório de onde irá salvar,
                // a informação que será salva e o parâmetro true que significa que vamos ATUALIZAR o arquivo e não sobrescreve-lo
                fileManager.writeLog(logPath,"FlexXGPSConfig --> Finalizado 6.0" + "\r\n",true);
                // Inicia o serviço de rastreamento
                Intent serviceUpdate = new Intent(FlexXGPSConfig.this, IniciarFlexXGPSService.class);
                // Below Android 8 a plain startService is allowed.
                startService(serviceUpdate);
            }
            Log.i("flexxgpsConfig","Tela Finalizada...");

        } catch (Exception ex)
        {

            Log.i("flexxgpsConfig",ex.getMessage());
            Toast.makeText(FlexXGPSConfig.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 0 comes from requestPhonePermission. A cancelled or denied request leaves the
            // screen without loaded values.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Carrega Configuração
                    this.loadConfig();
                    }
                return;
            }
            // Code 1 comes from confirmExit. A granted request closes the screen, and onDestroy
            // starts the service. A denied one keeps the screen and starts nothing.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Depois que é concedida a permissão de rodar em background o serviço é iniciado
                    this.finish();
                }
                return;
            }
        }
    }

    /**
     * Executado quando o usuário confirma a saída: fecha a tela e, no Android 10 ou superior,
     * solicita a permissão de localização em segundo plano caso ainda não tenha sido concedida.
      */
    public void confirmExit()
    {
        // The screen finishes only when no permission request is pending, so that the request's
        // result still reaches it. The system's onDestroy then starts the service.
        try {
            if ((Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)) {
                // On Android 10 or later, background location is requested before the service
                // starts. The result arrives as code 1 and closes the screen.
                if (PermissionChecker.checkSelfPermission(FlexXGPSConfig.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(
                            FlexXGPSConfig.this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            1);
                } else {
                    // A permissão já foi concedida, então finaliza a tela
                    super.onBackPressed();
                }
                Log.i("flexxgpsConfig", "Tela Back Pressionado...");
            }
            else{
                // Below Android 10 no extra permission is needed, and the screen finishes at once.
                super.onBackPressed();
            }
        } catch (Exception ex)
        {
            Log.i("flexxgpsConfig",ex.getMessage());
            Toast.makeText(FlexXGPSConfig.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }




    /**
     * Método que verifica se a rede esta habilitada
     *
     * @return  boolean             confirmação de rede
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // unavailable.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // The network must be both available and connected. An interface that is still connecting
        // returns false.
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

}
