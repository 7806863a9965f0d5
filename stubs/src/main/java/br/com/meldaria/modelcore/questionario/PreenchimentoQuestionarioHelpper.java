// Stand-in for the platform class br.com.meldaria.modelcore.questionario.PreenchimentoQuestionarioHelpper:
// a questionnaire as XML for filling it in, and the saving of filled questionnaires.
package br.com.meldaria.modelcore.questionario;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class PreenchimentoQuestionarioHelpper {

	/**
	 * &lt;questionario codigo descricao&gt; with a &lt;pergunta codigo descricao tipo obrigatoria&gt; per linked
	 * question, each with a &lt;resposta codigo descricao/&gt; per answer option.
	 */
	public static Element buildQuestionarioElement(BigDecimal codQuest, EntityFacade facade) throws Exception {
		DynamicVO questionarioVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("Questionario", codQuest);
		Element questionario = new Element("questionario");
		XMLUtils.setAttibuteValue(questionario, "codigo", codQuest);
		XMLUtils.setAttibuteValue(questionario, "descricao", questionarioVO.getProperty("DESCRQUEST"));
		FinderWrapper finderLinks = new FinderWrapper("PerguntaQuestionario", "this.CODQUEST = ?", new Object[] { codQuest });
		finderLinks.setOrderBy("this.CODPERG");
		for (Object link : facade.findByDynamicFinderAsVO(finderLinks)) {
			DynamicVO linkVO = (DynamicVO) link;
			DynamicVO perguntaVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("Pergunta", linkVO.getProperty("CODPERG"));
			Element pergunta = new Element("pergunta");
			XMLUtils.setAttibuteValue(pergunta, "codigo", perguntaVO.getProperty("CODPERG"));
			XMLUtils.setAttibuteValue(pergunta, "descricao", perguntaVO.getProperty("DESCRPERG"));
			XMLUtils.setAttibuteValue(pergunta, "tipo", perguntaVO.getProperty("TIPO"));
			XMLUtils.setAttibuteValue(pergunta, "obrigatoria", linkVO.getProperty("OBRIGATORIA"));
			FinderWrapper finderRespostas = new FinderWrapper("RespostaPergunta", "this.CODPERG = ?",
					new Object[] { perguntaVO.getProperty("CODPERG") });
			finderRespostas.setOrderBy("this.CODRESP");
			for (Object resp : facade.findByDynamicFinderAsVO(finderRespostas)) {
				Element resposta = new Element("resposta");
				XMLUtils.setAttibuteValue(resposta, "codigo", ((DynamicVO) resp).getProperty("CODRESP"));
				XMLUtils.setAttibuteValue(resposta, "descricao", ((DynamicVO) resp).getProperty("DESCRRESP"));
				pergunta.addContent(resposta);
			}
			questionario.addContent(pergunta);
		}
		return questionario;
	}

	/**
	 * The questionnaire (the plan's when codQuest is null) with nupla, codigo, codigo2, codEmp and tipo; null when
	 * the plan ended before today and it is not a preview.
	 */
	public static Element getDadosPreenchimentoQuestionario(BigDecimal nuPla, BigDecimal codigo, BigDecimal codigo2,
			BigDecimal codEmp, BigDecimal codQuest, String tipo, EntityFacade facade, boolean preVisualizacao)
			throws Exception {
		DynamicVO planejamentoVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("Planejamento", nuPla);
		Timestamp dtFim = (Timestamp) planejamentoVO.getProperty("DTFIM");
		if (!preVisualizacao && dtFim != null && dtFim.getTime() < TimeUtils.getToday()) {
			return null;
		}
		Element questionario = buildQuestionarioElement(
				codQuest != null ? codQuest : planejamentoVO.asBigDecimal("CODQUEST"), facade);
		XMLUtils.setAttibuteValue(questionario, "nupla", nuPla);
		XMLUtils.setAttibuteValue(questionario, "codigo", codigo);
		XMLUtils.setAttibuteValue(questionario, "codigo2", codigo2);
		XMLUtils.setAttibuteValue(questionario, "codEmp", codEmp);
		XMLUtils.setAttibuteValue(questionario, "tipo", tipo);
		return questionario;
	}

	/**
	 * Saves &lt;questionario nupla nuinst codigo codigo2 sequencia tipo&gt; with its &lt;resposta codPerg codResp/&gt;
	 * or &lt;resposta codPerg&gt;text&lt;/resposta&gt; as one Pesquisa and its answers, and marks the matching send
	 * answered.
	 */
	public static void saveRespostasQuestionario(Element questionario, EntityFacade facade) throws Exception {
		BigDecimal nuPla = XMLUtils.getRequiredAttributeAsBigDecimal(questionario, "nupla");
		BigDecimal nuInstancia = XMLUtils.getRequiredAttributeAsBigDecimal(questionario, "nuinst");
		BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(questionario, "codigo");
		BigDecimal codigo2 = XMLUtils.getAttributeAsBigDecimal(questionario, "codigo2");
		String nomeInstancia = (String) ((DynamicVO) facade.findEntityByPrimaryKeyAsVO("dd.Instancia", nuInstancia))
				.getProperty("NOMEINSTANCIA");
		long now = System.currentTimeMillis();

		DynamicVO pesquisaVO = (DynamicVO) facade.getDefaultValueObjectInstance("Pesquisa");
		pesquisaVO.setProperty("NUPLA", nuPla);
		pesquisaVO.setProperty("TIPOPESQ", XMLUtils.getAttributeAsString(questionario, "tipo"));
		String[] campos = camposPesquisado(nomeInstancia);
		pesquisaVO.setProperty(campos[0], codigo);
		if (campos.length > 1) {
			pesquisaVO.setProperty(campos[1], codigo2);
		}
		pesquisaVO.setProperty("DTAPLICACAO", new Timestamp(TimeUtils.clearTime(now)));
		pesquisaVO.setProperty("HORAAPLICACAO", TimeUtils.getHoraDecimal(new Timestamp(now)));
		pesquisaVO.setProperty("DHALTER", new Timestamp(now));
		pesquisaVO = (DynamicVO) facade.createEntity("Pesquisa", (EntityVO) pesquisaVO).getValueObject();

		for (Object child : questionario.getChildren("resposta")) {
			Element resposta = (Element) child;
			DynamicVO respostaVO = (DynamicVO) facade.getDefaultValueObjectInstance("RespostaPerguntaPesquisa");
			respostaVO.setProperty("NUPESQ", pesquisaVO.getProperty("NUPESQ"));
			respostaVO.setProperty("CODPERG", XMLUtils.getRequiredAttributeAsBigDecimal(resposta, "codPerg"));
			respostaVO.setProperty("CODRESP", XMLUtils.getAttributeAsBigDecimal(resposta, "codResp"));
			respostaVO.setProperty("RESPOSTA", StringUtils.getEmptyAsNull(resposta.getText()));
			facade.createEntity("RespostaPerguntaPesquisa", (EntityVO) respostaVO);
		}

		FinderWrapper finderEnvio = new FinderWrapper("EnvioQuestionario",
				"this.NUPLA = ? AND this.NUINSTANCIA = ? AND this.CHAVE = ? AND this.CHAVE2 = ? AND this.SEQUENCIA = ?",
				new Object[] { nuPla, nuInstancia, codigo, codigo2,
						XMLUtils.getAttributeAsBigDecimal(questionario, "sequencia") });
		for (Object envio : facade.findByDynamicFinder("EnvioQuestionario", finderEnvio)) {
			PersistentLocalEntity envioEntity = (PersistentLocalEntity) envio;
			DynamicVO envioVO = (DynamicVO) envioEntity.getValueObject();
			envioVO.setProperty("RESPONDIDO", "S");
			envioEntity.setValueObject((EntityVO) envioVO);
		}
	}

	/** The Pesquisa columns that hold the surveyed party's key for an instance. */
	private static String[] camposPesquisado(String nomeInstancia) {
		switch (nomeInstancia) {
		case "Funcionario":
			return new String[] { "CODEMPFUNPESQ", "CODFUNCPESQ" };
		case "Contato":
			return new String[] { "CODPARCPESQ", "CODCONTATOPESQ" };
		case "ContatoProspect":
			return new String[] { "CODPAPPESQ", "CODCONTATOPESQ" };
		case "Servico":
			return new String[] { "CODPRODPESQ" };
		case "ParceiroProspect":
			return new String[] { "CODPAPPESQ" };
		case "Parceiro":
			return new String[] { "CODPARCPESQ" };
		case "Candidato":
			return new String[] { "NUCURRICULOPESQ" };
		case "Usuario":
			return new String[] { "CODUSUPESQ" };
		default:
			throw new IllegalArgumentException("Instância '" + nomeInstancia + "' não pode ser pesquisada.");
		}
	}
}
