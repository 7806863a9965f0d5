// Stand-in for the platform class br.com.meldaria.modelcore.util.EntityFacadeFactory: the DWF facade gives rows
// as DynamicVO; the core facade gives dd.Instancia rows as InstanciaVO.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;

public class EntityFacadeFactory {
	private static final EntityFacade DWF = new EntityFacade(vo -> vo);
	private static final EntityFacade CORE = new EntityFacade(InstanciaVO::new);

	public static EntityFacade getDWFFacade() {
		return DWF;
	}

	public static EntityFacade getCoreFacade() {
		return CORE;
	}
}
