// Стенд: замена XML-модели сущностей HP ALM (com.hp.alm.rest), которую не раздаёт ни один реестр.
package com.hp.alm.rest;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Список сущностей ALM: {@code <Entities TotalResults="n"><Entity .../>...</Entities>}.
 * TotalResults - число всех найденных сущностей, а не только пришедших на этой странице.
 */
@XmlRootElement(name = "Entities")
@XmlAccessorType(XmlAccessType.FIELD)
public class Entities {

	@XmlElement(name = "Entity")
	protected List<Entity> entity = new ArrayList<>();
	@XmlAttribute(name = "TotalResults")
	protected int totalResults;

	public List<Entity> getEntity() {
		return entity;
	}

	public int getTotalResults() {
		return totalResults;
	}

	public Entities withTotalResults(int value) {
		totalResults = value;
		return this;
	}
}
