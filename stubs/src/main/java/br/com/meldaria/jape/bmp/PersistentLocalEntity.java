// Stand-in for the platform interface br.com.meldaria.jape.bmp.PersistentLocalEntity: one entity row.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.vo.EntityVO;

public interface PersistentLocalEntity {

	EntityVO getValueObject();

	/** Updates the row by the key it was read with; a collection set on the VO replaces that relation's rows. */
	void setValueObject(EntityVO vo) throws Exception;
}
