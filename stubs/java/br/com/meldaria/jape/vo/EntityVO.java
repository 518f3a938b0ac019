// Stand-in for the ERP host's EntityVO: the value object an entity is read into and written from.
package br.com.meldaria.jape.vo;

public interface EntityVO {

	String getEntityName();
}
