// Stand-in for the platform class br.com.meldaria.modelcore.util.ControleUtils.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import java.math.BigDecimal;

import javax.ejb.ObjectNotFoundException;

import com.meldaria.util.BigDecimalUtil;

public class ControleUtils {

	/**
	 * The presentation field's value of the row of instance number nuInstancia with key chave, or chave and
	 * chave2 when chave2 is set (not null nor zero); null when there is no such row.
	 */
	public static String getValorCampoDescricao(BigDecimal nuInstancia, BigDecimal chave, BigDecimal chave2)
			throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		String nomeInstancia = (String) ((DynamicVO) facade.findEntityByPrimaryKeyAsVO("dd.Instancia", nuInstancia))
				.getProperty("NOMEINSTANCIA");
		String campo = DataDictionaryUtils.getPresentationField(facade, nomeInstancia);
		Object[] key = BigDecimalUtil.getValueOrZero(chave2).signum() == 0 ? new Object[] { chave }
				: new Object[] { chave, chave2 };
		try {
			return ((DynamicVO) facade.findEntityByPrimaryKeyAsVO(nomeInstancia, key)).asString(campo);
		} catch (ObjectNotFoundException e) {
			return null;
		}
	}
}
