/*
 * Returns the text of the first value of the first field with the given name that has at least one
 * value; a missing field, a field with no values and a null value text all give "", and a
 * same-named field with no values is skipped in favour of a later one.
 */
package ru.sbt.qa.alm;

import com.google.common.base.Strings;
import com.hp.alm.rest.Entity;
import com.hp.alm.rest.Field;

/**
 * Вспомогательные методы для чтения сущностей ALM.
 */
public final class AlmEntityUtils {

	private AlmEntityUtils() {
	}

	/**
	 * Метод возвращает текст первого значения поля сущности.
	 * @param - entity - сущность ALM, fieldName - имя поля
	 * @return - значение поля или "", если поля нет или у него нет значения
	 */
	public static String getFieldValue(Entity entity, String fieldName) {
		for (Field field : entity.getFields().getField()) {
			if (field.getName().equals(fieldName) && !field.getValue().isEmpty()) {
				return Strings.nullToEmpty(field.getValue().get(0).getValue());
			}
		}
		return "";
	}
}
