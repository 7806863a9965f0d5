// Stand-in for the platform class br.com.meldaria.modelcore.util.EnvioQuestionarioUtil: sends a questionnaire
// by putting an e-mail in the mail queue TMDFMG (the mail server that drains it is not rebuilt) and recording
// the send on its TPQENV row.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

public class EnvioQuestionarioUtil {

	public static void enviaQuestionario(DynamicVO envioVO) throws Exception {
		enviaQuestionario(EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EnvioQuestionario",
				new Object[] { envioVO.getProperty("NUPLA"), envioVO.getProperty("NUINSTANCIA"), envioVO.getProperty("CHAVE"),
						envioVO.getProperty("CHAVE2"), envioVO.getProperty("SEQUENCIA") }));
	}

	public static void enviaQuestionario(PersistentLocalEntity envio) throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		DynamicVO envioVO = (DynamicVO) envio.getValueObject();
		String email = (String) envioVO.getProperty("EMAIL");
		if (StringUtils.getEmptyAsNull(email) == null) {
			throw new EnvioQuestionarioException("Envio sem e-mail: não é possível enviar o questionário.");
		}
		DynamicVO planejamentoVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("Planejamento", envioVO.getProperty("NUPLA"));

		DynamicVO filaVO = (DynamicVO) facade.getDefaultValueObjectInstance("FilaMensagem");
		filaVO.setProperty("EMAIL", email);
		filaVO.setProperty("ASSUNTO", planejamentoVO.getProperty("ASSUNTOEMAIL"));
		filaVO.setProperty("MENSAGEM", planejamentoVO.getProperty("MODELOEMAIL"));
		filaVO.setProperty("TIPOENVIO", "E");
		filaVO.setProperty("STATUS", "Pendente");
		filaVO.setProperty("TENTENVIO", BigDecimal.ZERO);
		filaVO.setProperty("MAXTENTENVIO", new BigDecimal(3));
		filaVO = (DynamicVO) facade.createEntity("FilaMensagem", (EntityVO) filaVO).getValueObject();

		envioVO.setProperty("CODFILA", filaVO.getProperty("CODFILA"));
		envioVO.setProperty("QTDENVIO", BigDecimalUtil.getValueOrZero(envioVO.asBigDecimal("QTDENVIO")).add(BigDecimal.ONE));
		envioVO.setProperty("DHULTENVIO", new Timestamp(System.currentTimeMillis()));
		envio.setValueObject((EntityVO) envioVO);
	}
}
