// Stand-in for the platform class br.com.meldaria.modelcore.data.vo.InstanciaVO: a TDDINS row.
package br.com.meldaria.modelcore.data.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class InstanciaVO {
	private final DynamicVO vo;

	public InstanciaVO(DynamicVO vo) {
		this.vo = vo;
	}

	public BigDecimal getNumero() {
		return vo.asBigDecimal("NUINSTANCIA");
	}

	public String getNome() {
		return (String) vo.getProperty("NOMEINSTANCIA");
	}

	public String getNomeTabela() {
		return (String) vo.getProperty("NOMETAB");
	}

	public String getDescricao() {
		return (String) vo.getProperty("DESCRINSTANCIA");
	}
}
