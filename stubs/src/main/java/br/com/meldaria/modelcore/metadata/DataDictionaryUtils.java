// Stand-in for the platform class br.com.meldaria.modelcore.metadata.DataDictionaryUtils.
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

public class DataDictionaryUtils {

	/** The field of the instance's table flagged APRESENTACAO 'S' in TDDCAM. */
	public static String getPresentationField(EntityFacade facade, String nomeInstancia) throws Exception {
		Collection campos = facade.findByDynamicFinderAsVO(new FinderWrapper("Campo",
				"this.APRESENTACAO = 'S' AND this.NOMETAB = (SELECT INS.NOMETAB FROM TDDINS INS WHERE INS.NOMEINSTANCIA = ?)",
				new Object[] { nomeInstancia }));
		if (campos.isEmpty()) {
			throw new IllegalStateException("Instância '" + nomeInstancia + "' sem campo de apresentação no dicionário de dados.");
		}
		return ((DynamicVO) campos.iterator().next()).asString("NOMECAMPO");
	}
}
