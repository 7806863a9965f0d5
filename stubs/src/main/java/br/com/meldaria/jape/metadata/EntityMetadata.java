// Stand-in for the platform's entity metadata (br.com.meldaria.jape.metadata): what EntityDAO.getEntity() gives.
package br.com.meldaria.jape.metadata;

public class EntityMetadata {
	private final EntityKeyMetadata entityKey;

	public EntityMetadata(EntityKeyMetadata entityKey) {
		this.entityKey = entityKey;
	}

	public EntityKeyMetadata getEntityKey() {
		return entityKey;
	}
}
