/*
 * Reads, writes, lists and moves the app's files under a FLAGPS_BD folder tree on external
 * storage. The constructor fixes four base paths once, and the listing and log-writing methods
 * rely on them, while the other methods take full paths from the caller. Text readers return null
 * for a missing file and otherwise rethrow any I/O failure unchecked through rethrowUnchecked.
 * Move, rename and size lookups report their outcome both to logcat and, through writeLog, to the
 * log file at the stored log path.
 */
package flag.flexxgps.initialize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps no open streams between calls; each method opens and closes its own reader or writer.
 */
public class FileManager {
	
	/**
	 * These four paths have no trailing separator, unlike the directory paths the service builds
	 * itself.
	 */
	private String enviarPath;
	private String enviarGpsPath;
	/**
	 * The log file moveFile, renameFile and getFileSize write to; writeLog itself always writes to
	 * the path it is given instead.
	 */
	private String logPath;
	private String imagemPath;
	
	public FileManager(Context context) {
		
		// On API 22 and below the tree sits under the shared external storage root; on newer
		// versions it sits under this app's own external files directory.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
		{			
			enviarPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR";
			enviarGpsPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/ENVIAR_GPS";
			logPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/LOGS/LOGS.TXT";
			imagemPath = Environment.getExternalStorageDirectory().getPath() + "/FLAGPS_BD/IMAGEM";
		}
		else
		{
			enviarPath = context.getExternalFilesDir(null) +"/FLAGPS_BD/ENVIAR";
			enviarGpsPath = context.getExternalFilesDir(null) + "/FLAGPS_BD/ENVIAR_GPS";
			logPath = context.getExternalFilesDir(null) + "/FLAGPS_BD/LOGS/LOGS.TXT";
			imagemPath = context.getExternalFilesDir(null) + "/FLAGPS_BD/IMAGEM";
		}
	}
	
	/**
	 * Decodes the image and re-encodes it as JPEG at quality 100, so a PNG input comes back as
	 * JPEG bytes. Base64.DEFAULT wraps the output with line breaks.
	 */
	public String encodeImage(String filePath) throws IOException
	{
		File file = new File (filePath);
		
		FileInputStream in = new FileInputStream(file);
		Bitmap bm = BitmapFactory.decodeStream(in);
		in.close();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); // bm is the bitmap object   
		byte[] b = baos.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);
	}
	
	/**
	 * Concatenates lines with their line breaks removed, so a file holding "a", "b" returns "ab".
	 * An empty file returns "".
	 */
	public String readFile(String path) 
 	{
 		try 
 		{  
 			File file = new File(path);
 			if(!file.exists())
				return null;
			
 			BufferedReader br = new BufferedReader(new FileReader(path));  
 			StringBuffer buffer = new StringBuffer();
 			String line;  
 			while((line = br.readLine()) != null) {  
 				buffer.append(line);  
 			}  
 			br.close(); 
 			
 			return buffer.toString();
 		} 
 		catch (Throwable error) 
 		{ 
 			throw rethrowUnchecked(error);
 		} 	
 	}
	
	/**
	 * Reads KEY=value lines. Returns null if the file is missing and "" if the key never appears;
	 * repeated keys have their values concatenated. Only the text up to the next '=' is kept, so
	 * "A=x=y" yields "x".
	 */
	public String readConfigValue(String path, String key) 
 	{
 		try 
 		{  
 			File file = new File(path);
 			if(!file.exists())
				return null;
			
 			BufferedReader br = new BufferedReader(new FileReader(path));  
 			StringBuffer buffer = new StringBuffer();
 			String line;  
 			while((line = br.readLine()) != null) {
 				// The -1 limit keeps trailing empty fields, so "KEY=" gives parts[1] as "" and
 				// adds nothing.
 				String[] parts = line.split("=", -1);
 				String chave = parts[0];
	            
	            if (chave.equals(key)) {
	            	buffer.append(parts[1]);
	            }
 			}  
 			br.close(); 
 			
 			return buffer.toString();
 		} 
 		catch (Throwable error) 
 		{ 
 			throw rethrowUnchecked(error);
 		} 	
 	}
	
	/**
	 * Ends every line with the marker "[#]", so a file holding "a", "b" gives "a[#]b[#]"; callers
	 * can split on that marker to recover the lines.
	 */
	public String readLines(String path) throws IOException
	{
		File file = new File(path);
		if(!file.exists())
			return null;
		
		BufferedReader br = new BufferedReader(new FileReader(path));  
			
		StringBuffer buffer = new StringBuffer();
		String line;  
		while((line = br.readLine()) != null) 
		{  
			buffer.append(line + "[#]");
		}  
		br.close(); 					
		return buffer.toString();
	}	
	
	/**
	 * Each line must hold at least five ';'-separated fields; a shorter line throws, and the error
	 * is rethrown unchecked. The value from every line is appended with no separator.
	 */
	public String readGpsField(String path, String fieldName) 
 	{
 		try 
 		{
			File file = new File(path);
 			if(!file.exists())
 				return null;
 			
 			BufferedReader br = new BufferedReader(new FileReader(path));  
 			StringBuffer buffer = new StringBuffer();
 			String line;  
 			while((line = br.readLine()) != null) {  
 				// For "x;y;-23.5;-46.6;40", latitude gives "-23.5", longitude "-46.6" and
 				// velocidade "40". Any other field name adds nothing, so the result is "".
 				String[] parts = line.split(";");
	            
	            if (fieldName.equals("latitude")) {
	            	buffer.append(parts[2]);
	            } else if (fieldName.equals("longitude")) {
	            	buffer.append(parts[3]);
	            } else if (fieldName.equals("velocidade")) {
	            	buffer.append(parts[4]);
	            }
 			}  
 			br.close(); 
 			
 			return buffer.toString();
 		} 
 		catch (Throwable error) 
 		{ 
 			throw rethrowUnchecked(error);
 		}
	}

	/**
	 * Path and filename are joined directly, so path must end with a separator. An existing file
	 * with that name is truncated to empty.
	 */
	public void createFile(String path, String filename) throws IOException 
	{
		createDirectory(path);
		FileWriter newFile = new FileWriter(path + filename);
		newFile.close();
	}
	
	public void createDirectory(String path) {  
		try  
		{  
			// mkdirs returns false when the directory already exists, so nothing is logged in that
			// case.
			if(new File(path).mkdirs())  
				Log.i("FileManager", "Diretorio criado com sucesso");  
		} catch(Exception e) {  
			Log.i("FileManager", "Falha ao criar diretorios " + e.getMessage());   
		}  
	} 	
	 
	public Boolean fileExists(String path) 
	{  
		File file = new File(path);  
		if(!file.exists())  
			return false;
		
		return true;
	}
	
	/**
	 * Prefixes the message with a US-locale "dd-MM-yyyy HH:mm:ss - " stamp. No line break is
	 * added, so callers end the message with "\r\n". With append false the file is overwritten.
	 */
	public void writeLog(String logPath, String msg, boolean append) {
		try 
		{
			FileWriter filew;
			filew = new FileWriter(logPath, append);
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);  
		    Date now = new Date();  
		    String strDate = sdf.format(now);
		    
			filew.write(strDate + " - " + msg);  
			filew.close();
		} 
		catch (Throwable error) 
		{ 
			throw rethrowUnchecked(error);
		} 
	}
	
	/**
	 * Deletes only the direct children. A subdirectory that still holds files is not removed, and
	 * a path that is not a directory is left untouched.
	 */
	public void deleteFiles(String path) {
		
		File file = new File(path);
		
		if(file.isDirectory())
		{
			File[] files = file.listFiles();
			for(int x=0;x<files.length;x++)
			{
				files[x].delete();
			}
		}
	}
	
	/**
	 * Returns bare file names, not full paths, and skips names that start with '.'. It returns
	 * null when the folder is missing or cannot be listed.
	 */
	public String[] listImages()
	{
		File dir = new File(imagemPath);
		if(!dir.exists())
			return null;
		
		String[] filesName = dir.list(new FilenameFilter(){
			public boolean accept(File dir, String filename) {
			    return !(filename.startsWith("."));
			  } 
		});
		
		if(filesName == null)
			return null;
		
		return filesName;
		
	}

	
	/**
	 * Lists the ENVIAR folder in the same way as listImages.
	 */
	public String[] listPendingFiles()
	{		
		File dir = new File(enviarPath);  
		if(!dir.exists())
			return null;
		
		String[] filesName = dir.list(new FilenameFilter(){
			public boolean accept(File dir, String filename) {
			    return !(filename.startsWith("."));
			  } 
		});
		
		if(filesName == null)
			return null;
		
		return filesName;
		
	}
	
	/**
	 * Lists ENVIAR_GPS in the same way, but also logs any exception and returns null instead of
	 * throwing.
	 */
	public String[] listGpsFiles()
	{
		try 
		{ 
			File dir = new File(enviarGpsPath);  
			if(!dir.exists())
				return null;
			
			String[] filesName = dir.list(new FilenameFilter(){
				public boolean accept(File dir, String filename) {
				    return !(filename.startsWith("."));
				  } 
			});
			
			if(filesName == null)
				return null;
			
			return filesName;
		} 
		catch(Exception e) 
		{
			Log.e("FileManager", e.getMessage(), e);
					
			return null;
		}
	}
	
	/**
	 * dstPath is a target directory, and the file keeps its name there. renameTo returns false
	 * rather than throwing on most failures, and both outcomes go to the log.
	 */
	public void moveFile(String srcPath, String dstPath) {  
		File srcFilename = new File(srcPath);  
		File dstDir = new File(dstPath);  

		try {  
			if(!srcFilename.renameTo(new File(dstDir, srcFilename.getName()))) {  
				Log.i("FileManager", "O Arquivo nao foi movido.");  
				writeLog(logPath, "O Arquivo nao foi movido.\r\n", true);
			} else {  
				Log.i("FileManager", "O Arquivo foi movido com sucesso.");
				writeLog(logPath, "O Arquivo foi movido com sucesso.\r\n", true);
			}  
		} catch(Exception e) {  
			Log.i("FileManager", "Falha ao mover arquivo " + e.getMessage());   
			writeLog(logPath, "Falha ao mover arquivo " + e.getMessage() + "\r\n", true);
		}  
	}	
	
	public long getFileSize(String filename) {
		File file = new File(filename);
		try{
			// length() returns 0 for a missing file, so the catch is reached only if the call
			// throws.
			return file.length();
		} catch(Exception e) {
		Log.i("FileManager", "Falha ao obter o tamanho do arquivo " + e.getMessage());  
		writeLog(logPath, "Falha ao obter o tamanho do arquivo " + e.getMessage() + "\r\n", true);
		return 0;
		}
	}
	
	/**
	 * Unlike moveFile, the new name is a full path that may change both directory and name.
	 */
	public void renameFile(String fileOldName, String fileNewName) {
		File oldName = new File(fileOldName);
	    File newName = new File(fileNewName);
	    
	    try {
			if (!oldName.renameTo(newName)) {  
				Log.i("FileManager", "O Arquivo nao foi renomeado.");
				writeLog(logPath, "O Arquivo nao foi renomeado.\r\n", true);
			} else {  
				Log.i("FileManager", "O Arquivo foi renomeado com sucesso.");
				writeLog(logPath, "O Arquivo foi renomeado com sucesso.\r\n", true);
			}   
		} catch (Exception e) {
			Log.i("FileManager", "Falha ao renomear arquivo " + e.getMessage());   
			writeLog(logPath, "Falha ao renomear arquivo " + e.getMessage() + "\r\n", true);
		}
	}	
	
	/**
	 * Writes the text as given, with no timestamp and no added line break.
	 */
	public void writeFile(String path, String msg, boolean append) 
 	{  
 		try 
 		{
 			FileWriter filew;
 			filew = new FileWriter(path, append);
 			filew.write(msg);  
 			filew.close();
 		} 
 		catch (Throwable error) 
 		{ 
 			throw rethrowUnchecked(error);
 		} 
 	}
	
	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast is erased at run time, so the original exception object is thrown unchanged
		// whatever T is inferred to be.
		throw (T) thrown;
	}
	
}
