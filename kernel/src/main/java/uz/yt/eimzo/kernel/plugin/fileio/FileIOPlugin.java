/*
 * Exposes two plugin functions to the kernel's JSON call layer. The first checks that the target
 * disk is one of those CommonUtils.findDisks reports, then verifies a signature over a
 * Base64-encoded zip using the inherited provider, and only after that unpacks the zip's entries
 * onto that disk. The second validates a local path and stores the File object in a new session,
 * returning the session key with its type. Rejected input comes back as JsonFailResponse with
 * negative codes, and exceptions during the write come back as JsonRuntimeException.
 */
package uz.yt.eimzo.kernel.plugin.fileio;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.kernel.plugin.fileio.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;

/**
 * Данный класс является плагином (наследует AbstractPlugin) для работы с файлами на диске
 * 
 */
public class FileIOPlugin extends AbstractPlugin {
	private final static Logger LOG = Logger.getLogger(FileIOPlugin.class.getName());
	
	public FileIOPlugin() {
		super("fileio", "Плагин для работы с файлами");
	}
	
	@Func(name="write_file", desc="Записать содержимое zip файла на диск")
	public JsonResponse writeFile(
			@Arg(name="disk", desc="Диск") String disk,
			@Arg(name="zip_64", desc="Zip файл в кодировке BASE64") String zip_64,
			@Arg(name="signature_hex", desc="Подпись (в формате HEX) Zip файла") String signature_hex) {
		
		// Проверяем, верный ли диск
		Set<String> disks = CommonUtils.findDisks();
		// The disk is matched by exact string against the found set, so it is rejected with -11
		// before any decoding or signature work.
		if (!disks.contains(disk)) {
			return new JsonFailResponse(-11, "Диск не найден");
		}
		
		try {	
			byte[] zip = Base64.decode(zip_64);

			// The signature is checked over the raw zip bytes before extraction, so nothing is
			// written when verification fails (-40).
			if (!CommonUtils.verifyContent(zip, signature_hex, provider)) {
				return new JsonFailResponse(-40, "Подпись файла недействительна");
			}
			
			Map<String, byte[]> files = CommonUtils.getZipContent(zip);
			
			// Each entry name is resolved with the disk as parent directory, and entries are saved
			// in the map's iteration order; if one save throws, files saved earlier in the loop
			// stay on disk.
			for (String name : files.keySet()) {
				File f = new File(disk, name);
				CommonUtils.saveFile(f, files.get(name));
			}
			
			return new JsonSuccessfulResponse();
			
		} catch (IOException e) {
			// Both catch blocks log at SEVERE with the inherited name as the message. Each returns
			// the exception's simple class name plus its message and the DebugUtils location text,
			// so an IOException is answered the same way as any other Throwable.
			LOG.log(Level.SEVERE, name, e);
			return new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage());
		} catch (Throwable t) {
			LOG.log(Level.SEVERE, name, t);
			return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
		}
	}
	
	@Func(name="load_file", desc="Загруить файл")
	public JsonResponse loadFile(
			@Arg(name="path", desc="Путь к файлу") String path) {
		
		File f = new File(path);
		
		// A missing path and a directory both yield -2 with the same "file does not exist"
		// message, while an unreadable file yields -2 with a different message.
		if (!f.exists()) 
			return new JsonFailResponse(-2, "Файл не существует");
		
		if (!f.isFile()) 
			return new JsonFailResponse(-2, "Файл не существует");
		
		if (!f.canRead()) 
			return new JsonFailResponse(-2, "Нет доступа к чтению файла");
				
		// The session entry records the FILE type name under "$TYPE" and the File itself under
		// "$$FILE". sessionManager returns the key, and the response sends that key back together
		// with the type read from the entry.
		SessionData data = new SessionData();
		data.put("$TYPE", SessionManager.Type.FILE.name());
		data.put("$$FILE", f);
		
		String key = sessionManager.setSessionData(data);
		
		return new JsonIdTypeResponse(key, (String)data.get("$TYPE"));
	}
}
