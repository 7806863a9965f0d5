// Stand-in for the platform class br.com.meldaria.jape.metadata.EntityKeyMember: one field of an entity's key.
package br.com.meldaria.jape.metadata;

public class EntityKeyMember {
	private final String fieldName;

	public EntityKeyMember(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
