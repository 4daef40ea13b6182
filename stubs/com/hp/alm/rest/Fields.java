// Стенд: замена XML-модели сущностей HP ALM (com.hp.alm.rest), которую не раздаёт ни один реестр.
package com.hp.alm.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * Поля сущности ALM: {@code <Fields><Field Name="id">...</Field>...</Fields>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Fields {

	@XmlElement(name = "Field")
	protected List<Field> field = new ArrayList<>();

	public List<Field> getField() {
		return field;
	}

	public Fields withField(Field... values) {
		field.addAll(Arrays.asList(values));
		return this;
	}
}
