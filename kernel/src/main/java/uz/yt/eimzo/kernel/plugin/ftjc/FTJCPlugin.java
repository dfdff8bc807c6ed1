/*
 * Declares the "ftjc" plugin's functions for USB tokens, but each function returns a fixed
 * response without reading its arguments. The two listing functions answer with an empty
 * JsonListTokensResponse, the card_uid lookups fail with -2, and every tokenId-based call fails
 * with -10 "key not found". No token, session or field is touched, so callers always see no tokens
 * and unknown ids.
 */
package uz.yt.eimzo.kernel.plugin.ftjc;

import java.util.LinkedList;

import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

/**
 * Данный класс является плагином (наследует AbstractPlugin) для работы с USB-токеном FT Javacard
 * 
 */
public class FTJCPlugin extends AbstractPlugin {
	
	public FTJCPlugin() {
		super("ftjc", "Плагин для работы с USB-токеном FT Javacard (ЗАГЛУШКА)");
	}
	
	@Func(name="list_tokens", desc="Получить список токенов")
	public JsonResponse listTokens() {	
		// A fresh empty list is built on every call, so the reply never contains a token.
		return new JsonListTokensResponse(new LinkedList<FTToken>());		
	}

	@Func(name="list_all_keys", desc="Получить список всех ключей из подключенных токенов")
	public JsonResponse listAllKeys(
			@Arg(name="except_cards", desc="Исключить токены с идентификатором (разделенных запятой)", optional=true) String exceptCardUIDs) {
		// except_cards is optional and ignored. The reply uses the same empty token-list type as
		// list_tokens, so the two replies cannot be told apart.
		return new JsonListTokensResponse(new LinkedList<FTToken>());
	}
		
	@Func(name="load_key", desc="Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
	public JsonResponse loadKey(@Arg(name="card_uid", desc="Идентификатор токена") String cardUID) {
		// Any card_uid, including null, is reported as invalid with -2, so no key id is ever
		// issued and later tokenId calls have nothing to match.
		return new JsonFailResponse(-2, "Аргумент 'card_uid' недействителен");
	}
	
	@Func(name="verify_pin", desc="Проверить ПИН код токена")
	public JsonResponse verifyPin(
			@Arg(name="tokenId", desc="Идентификатор ключа") String tokenId,
			@Arg(name="pinType", desc="Тип ПИН кода: 0 - Инициализации, 1 - Пользовательский, 2 - Сброс") String pinType) {
		// pinType is described as 0, 1 or 2, but neither it nor tokenId is checked; -10 is
		// returned for any input.
		return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
	}
	
	@Func(name="change_pin", desc="Изменить ПИН код токена")
	public JsonResponse changePin(
			@Arg(name="tokenId", desc="Идентификатор ключа") String tokenId, 
			@Arg(name="pinType", desc="Тип ПИН кода: 0 - Инициализации, 1 - Пользовательский, 2 - Сброс") String pinType) {
		// Returns the same fixed -10 as verify_pin, whatever the pin type.
		return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
	}
	
	@Func(name="unload_key", desc="Удалить загруженные ключи по идентификатору")
	public JsonResponse unloadKey(
			@Arg(name="tokenId", desc="Идентификатор ключа") String tokenId) {
		// Unloading reports -10 for every id.
		return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
	}
	
	@Func(name="store_certificates", desc="Сохранить сертификаты в USB-токен")
	public JsonResponse storeCertificates(			
			@Arg(name="tokenId", desc="Идентификатор ключа") String tokenId, 
			@Arg(name="subject_certificate_64", desc="Сертификат субъекта в кодировке BASE64") String subject_certificate_64, 
			@Arg(name="ca_certificate_64", desc="Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
			@Arg(name="root_certificate_64", desc="Корневой сертификат в кодировке BASE64") String root_certificate_64) {
		// None of the three Base64 certificates is decoded, so malformed input also gets -10
		// rather than a decoding error.
		return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
	}
	
	@Func(name="set_name", desc="Установить название USB-токену")
	public JsonResponse setName(
			@Arg(name="tokenId", desc="Идентификатор ключа") String tokenId,
			@Arg(name="name", desc="Название (не более 80 байтов)") String name) {
		// The 80-byte limit in the description is not checked; any name gets -10.
		return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
	}
	
	@Func(name="get_random_data", desc="Создать случайные данные в USB-токене")
	public JsonResponse getRandomData(@Arg(name="tokenId", desc="Идентификатор ключа") String tokenId) {
		// No random data is produced; the call always returns -10.
		return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
	}
	
	@Func(name="set_user_data", desc="Записать или Удалить пользовательские данные")
	public JsonResponse setUserData(
			@Arg(name="tokenId", desc="Идентификатор ключа") String tokenId,
			@Arg(name="data_64", desc="Данные в кодировке BASE64 или '' для удаления заранее сохраненых данных", optional=true) String data_64) {
		// Writing data and clearing it with '' both lead to the same -10.
		return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
	}
	
	@Func(name="get_user_data", desc="Извлечь пользовательские данные")
	public JsonResponse getUserData(@Arg(name="tokenId", desc="Идентификатор ключа") String tokenId) {
		// Returns -10 without any data field.
		return new JsonFailResponse(-10, "Ключ по идентификатору не найден");
	}
	
	@Func(name="install_applet", desc="Загрузить апплет в USB-токен")
	public JsonResponse installApplet(
			@Arg(name="card_uid", desc="Идентификатор токена") String cardUID, 
			@Arg(name="applet_64", desc="Подписанный апплет в кодировке BASE64") String applet_64,
			@Arg(name="signature_hex", desc="Подпись (в формате HEX) апплета") String signature_hex) {
		// The applet and its hex signature are neither decoded nor verified; the call fails with
		// -2 "token not found" whatever card_uid is given.
		return new JsonFailResponse(-2, "USB-токен не найден");
	}	
}
