// Stand-in for the platform's entity key metadata (br.com.meldaria.jape.metadata): the key members in key order.
package br.com.meldaria.jape.metadata;

import java.util.Collection;

public class EntityKeyMetadata {
	private final Collection<EntityKeyMember> members;

	public EntityKeyMetadata(Collection<EntityKeyMember> members) {
		this.members = members;
	}

	public Collection<EntityKeyMember> getMembers() {
		return members;
	}
}
