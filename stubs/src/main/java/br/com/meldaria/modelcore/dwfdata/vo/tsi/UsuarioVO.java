// Stand-in for the platform interface br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO: a TSIUSU row.
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import java.math.BigDecimal;

public interface UsuarioVO {

	BigDecimal getCODEMP();
}
