package com.dranodor.log;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Обертка над классом логгера, формирующая лог файл
 * 
 * Лог файл раположен в хранилище устройства или sd карты
 * clicktaxix/log
 * 
 * Формат лог файла имеет следующий вил: [XX- XX XX:XX.XXX: YYY/ZZZ(666): TT]
 * XX- XX XX:XX.XXX - время события (день-месяц час:минуты.секунды) YYY -
 * уровень отладки (DEBUG, INFO, WARN, ERROR, FATAL) ZZZ - класс,
 * который вызвал событие TT - текст сообщения
 * 
 * Пример лог сообщения [21-11 15:39:39.153: INFO/Own(666): Own instance called]
 * 
 */


public class JLogger {

	/**
	 * путь к корневой папке хранилища устройства
	 */
	private static String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * путь к папке логов
	 */
	private static String logDir = "/clicktaxix/log/";
	/**
	 * текущий лог файл
	 */
	private static String currentLogFile = "";
	/**
	 * флаг- сконфигурирован логгер или нет
	 */
	private static boolean configured = false;

	/**
	 * логгер для записи сообщений
	 */
	private static Logger logger = null;

	


	/**
	 * получает экземпляр логгера
	 * @param logName имя логгера
	 * @return ссылку на логгер
	 */
	public static Logger getLogger(String logName) {
		if (!configured)
			configure();
		
		logger = Logger.getLogger(logName);
		return logger;
	}

	/**
	 * @return текущий лог файл
	 */
	public static String getCurrentLogFile() {
		return currentLogFile;
	}

	

	/**
	 * конфигурирует логгер и создает папку для логов
	 * удаляет лог файлы старше месяца
	 */
	private static void configure() {
		try {
			// проверяем, существует ли папка на устройстве для хранения логов
			// если нет, то создаем ее
			File f = new File(path + logDir);
			// mkdirs returns false when the folder already exists, so old files are purged only if
			// the folder was there before.
			boolean newCreated = f.mkdirs();
			if (!newCreated) {
				long now = new Date().getTime();
				// 30 days in milliseconds: 30*24*60*60*1000 = 2,592,000,000, which exceeds int
				// range, so the L keeps the product in long.
				long aMonth = 30L * 24 * 60 * 60 * 1000;

				// проверка list files on disk

				String[] list = f.list();
				for (int i = 0; i < list.length; i++) {
					File tmp = new File(path + logDir + list[i]);

					// Every entry in the folder is checked by age, not only .jlog files.
					if ((now - tmp.lastModified()) > aMonth) {
						tmp.delete();
					}
				}
			}

			final LogConfigurator logConfigurator = new LogConfigurator();
			Date today = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault());

			currentLogFile = formatter.format(today);
			currentLogFile += ".jlog";

			logConfigurator.setFileName(path + logDir + currentLogFile);
			// Rolls over at 20 * 1024 * 1024 = 20,971,520 bytes, keeping up to 20 backups.
			logConfigurator.setMaxFileSize(1024 * 1024 * 20);
			logConfigurator.setMaxBackupSize(20);

			logConfigurator.setRootLevel(Level.DEBUG);
			logConfigurator.setFilePattern("%d{dd-MM HH:mm:ss.SSS}: %p/%C{1}(666): %m%n");
			logConfigurator.configure();

			// Set only after full success. If anything above throws, the next getLogger call tries
			// to configure again.
			configured = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
