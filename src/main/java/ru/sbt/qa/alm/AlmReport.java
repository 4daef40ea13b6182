/*
 * Reads settings from alm.properties in the working directory on construction and builds one
 * AlmConnection from alm.url, alm.domain and alm.project. loginALM then signs in with alm.login
 * and alm.password, after which subclasses use almcon and ents for their requests. A missing or
 * unreadable file makes the constructor throw UncheckedIOException.
 */
package ru.sbt.qa.alm;

import com.hp.alm.rest.Entities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import ru.sbt.qa.alm.exception.AlmException;

/**
 * Базовый класс для работы с ALM: читает настройки из alm.properties в текущей папке
 * и держит соединение с REST API ALM.
 */
public class AlmReport {

	/** Настройки из alm.properties */
	protected Properties almprops = new Properties();
	/** Соединение с ALM */
	protected AlmConnection almcon;
	/** Последний ответ ALM со списком сущностей */
	protected Entities ents;

	public AlmReport() {
		try (InputStream in = new FileInputStream("alm.properties")) {
			almprops.load(in);
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot read alm.properties", ex);
		}
		// getProperty gives null for a missing key, which ends up in the URL as the text "null".
		almcon = new AlmConnection(almprops.getProperty("alm.url"), almprops.getProperty("alm.domain"),
				almprops.getProperty("alm.project"));
	}

	/**
	 * Метод авторизуется в ALM под пользователем alm.login с паролем alm.password.
	 */
	public void loginALM() throws AlmException {
		almcon.login(almprops.getProperty("alm.login"), almprops.getProperty("alm.password"));
	}

	/**
	 * @return - id тест-сетов из свойства alm.testSetId, через запятую
	 */
	public String getTestSetId() {
		// Returned exactly as written, for example "1, 2"; nothing is split or trimmed here.
		return almprops.getProperty("alm.testSetId");
	}

	/**
	 * @return - пользователь ALM, под которым выполнен вход
	 */
	public String getOwner() {
		// The configured login name, not a value read from ALM.
		return almprops.getProperty("alm.login");
	}

	/**
	 * @return - имя этой машины
	 */
	public String getHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}
}
