/*
 * Checked exception for ALM failures; the cause is null where there is none, as for a reply status
 * outside 2xx.
 */
package ru.sbt.qa.alm.exception;

/**
 * Исключение при работе с ALM: вход, запросы к REST API, формирование файлов по данным ALM.
 */
public class AlmException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlmException(String message, Throwable cause) {
		super(message, cause);
	}
}
