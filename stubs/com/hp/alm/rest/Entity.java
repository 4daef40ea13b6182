// Стенд: замена XML-модели сущностей HP ALM (com.hp.alm.rest), которую не раздаёт ни один реестр.
package com.hp.alm.rest;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Сущность ALM: {@code <Entity Type="run"><Fields>...</Fields></Entity>}.
 */
@XmlRootElement(name = "Entity")
@XmlAccessorType(XmlAccessType.FIELD)
public class Entity {

	@XmlAttribute(name = "Type")
	protected String type;
	@XmlElement(name = "Fields")
	protected Fields fields = new Fields();

	public String getType() {
		return type;
	}

	public Fields getFields() {
		return fields;
	}

	public Entity withType(String value) {
		type = value;
		return this;
	}

	public Entity withFields(Fields value) {
		fields = value;
		return this;
	}
}
