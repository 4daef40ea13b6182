// Стенд: замена XML-модели сущностей HP ALM (com.hp.alm.rest), которую не раздаёт ни один реестр.
package com.hp.alm.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * Поле сущности ALM: {@code <Field Name="id"><Value>7</Value></Field>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

	@XmlAttribute(name = "Name")
	protected String name;
	@XmlElement(name = "Value")
	protected List<Value> value = new ArrayList<>();

	public String getName() {
		return name;
	}

	public List<Value> getValue() {
		return value;
	}

	public Field withName(String value) {
		name = value;
		return this;
	}

	public Field withValue(Value... values) {
		value.addAll(Arrays.asList(values));
		return this;
	}

	/**
	 * Значение поля: {@code <Value>7</Value>}.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Value {

		@XmlValue
		protected String value;

		public String getValue() {
			return value;
		}

		public Value withValue(String text) {
			value = text;
			return this;
		}
	}
}
