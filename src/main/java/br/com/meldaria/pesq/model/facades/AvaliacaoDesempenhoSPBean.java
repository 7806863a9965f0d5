/*
 * Serves performance-evaluation survey requests: each public method reads an XML request from the
 * ServiceContext and adds its XML result to the response body. prepararConsenso finds the latest
 * evaluated and evaluator surveys for one subject, plus any existing consensus, and returns the
 * questionnaire with all three. salvarConsenso then creates or updates that consensus survey, its
 * answers and its Consenso row. buscarAvaliacoes lists evaluations through a native query with
 * optional custom and fixed filters. dispararAvaliacao clones a planning with its recipients and
 * records an evaluation that links the clone to the source. Every call opens its own JapeSession,
 * and the two writing methods use the container-set context to roll back on failure.
 */
package br.com.meldaria.pesq.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.pesq.model.helper.QuestionarioHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public abstract class AvaliacaoDesempenhoSPBean implements SessionBean
{

	/**
	 * Set by the container through setSessionContext; salvarConsenso and dispararAvaliacao use it
	 * only to mark the transaction rollback-only when they fail.
	 */
	private SessionContext			context;

	/**
	 * Maps each situation code to a localized label, loaded once when the class loads;
	 * buscarAvaliacoes turns SITUACAO into DESCSITUACAO with it, and a code not in the map gives
	 * null, while salvarConsenso returns the CO or CI label.
	 */
	private static Map<String, String>	situacoes	= new HashMap<String, String>();

	static
	{
		situacoes.put("AA", I18nServerSideBundle.getString("lblAgdAvaliado", AvaliacaoDesempenhoSPBean.class));
		situacoes.put("AR", I18nServerSideBundle.getString("lblAgdAvaliador", AvaliacaoDesempenhoSPBean.class));
		situacoes.put("CI", I18nServerSideBundle.getString("lblConsensoIniciado", AvaliacaoDesempenhoSPBean.class));
		situacoes.put("CO", I18nServerSideBundle.getString("lblConsensuado", AvaliacaoDesempenhoSPBean.class));
		situacoes.put("RE", I18nServerSideBundle.getString("lblRespondida", AvaliacaoDesempenhoSPBean.class));
	}

	/**
	 * Builds the consensus screen data. It takes the newest survey of the evaluated planning and
	 * of the evaluator planning for the same subject (NOMEINSTANCIA, CHAVE, CHAVE2) and fails if
	 * either is missing. It then reads any existing Consenso row linking the two, and loads the
	 * questionnaire from the evaluated survey. NUPESQ 0 under PESQCONSENSO tells the client that
	 * no consensus exists yet.
	 */
	@SuppressWarnings("unchecked")
	public void prepararConsenso(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = facade.getJdbcWrapper();
			// The JDBC session must be open before the NativeSql queries below run on this
			// wrapper; the finally block closes it only if it was obtained.
			jdbcWrapper.openSession();

			Element filtroConsenso = XMLUtils.getRequiredChild(ctx.getRequestBody(), "consenso");
			BigDecimal nuPlaAvaliado = XMLUtils.getAttributeAsBigDecimal(filtroConsenso, "NUPLAAVALIADO");
			BigDecimal nuPlaAvaliador = XMLUtils.getAttributeAsBigDecimal(filtroConsenso, "NUPLAAVALIADOR");
			String nomeInstancia = XMLUtils.getAttributeAsString(filtroConsenso, "NOMEINSTANCIA");
			BigDecimal chave = XMLUtils.getAttributeAsBigDecimal(filtroConsenso, "CHAVE");
			BigDecimal chave2 = XMLUtils.getAttributeAsBigDecimal(filtroConsenso, "CHAVE2");
			BigDecimal nuPesqAvaliado;
			String obsAvaliado;

			// montarFinderPesquisa orders by DHALTER descending, so the first element taken below
			// is the most recent survey; an unsupported instance name throws before any query
			// runs.
			Collection<DynamicVO> pesquisasAvaliado = facade.findByDynamicFinderAsVO(montarFinderPesquisa(nuPlaAvaliado, nomeInstancia, chave, chave2));
			if (pesquisasAvaliado.isEmpty())
			{
				// The subject code in the message is chave2 when it is non-zero, otherwise chave;
				// for example chave=10 with chave2 null or 0 gives "10", and chave=1 with
				// chave2=35 gives "35".
				throw new Exception(I18nServerSideBundle.getString("msgAvaliadoSemPesquisa", AvaliacaoDesempenhoSPBean.class, BigDecimalUtil.getValueOrZero(chave2).equals(BigDecimal.ZERO) ? String.valueOf(chave) : String.valueOf(chave2), new Object[] { String.valueOf(nuPlaAvaliado) }));
			}
			else
			{
				DynamicVO pesquisaAvaliado = pesquisasAvaliado.iterator().next();
				nuPesqAvaliado = pesquisaAvaliado.asBigDecimal("NUPESQ");
				obsAvaliado = pesquisaAvaliado.asString("OBSERVACAO");
			}

			BigDecimal nuPesqAvaliador;
			String obsAvaliador;
			Collection<DynamicVO> pesquisasAvaliador = facade.findByDynamicFinderAsVO(montarFinderPesquisa(nuPlaAvaliador, nomeInstancia, chave, chave2));
			if (pesquisasAvaliador.isEmpty())
			{
				throw new Exception(I18nServerSideBundle.getString("msgAvaliadorSemPesquisa", AvaliacaoDesempenhoSPBean.class));
			}
			else
			{
				DynamicVO pesquisaAvaliador = pesquisasAvaliador.iterator().next();
				nuPesqAvaliador = pesquisaAvaliador.asBigDecimal("NUPESQ");
				obsAvaliador = pesquisaAvaliador.asString("OBSERVACAO");
			}

			BigDecimal nuPesqConsenso;
			String consFinais;
			String planoDeAcao;
			// A consensus is keyed by the evaluator survey (NUPESQ) and the evaluated survey
			// (NUPESQAVALIADO); if none exists, NUPESQCONSENSO becomes 0, which salvarConsenso
			// reads as the signal to create one.
			Collection<DynamicVO> consensosExistente = facade.findByDynamicFinderAsVO(new FinderWrapper("Consenso", "this.NUPESQ = ? AND this.NUPESQAVALIADO = ?", new Object[] {
					nuPesqAvaliador, nuPesqAvaliado }));
			List<BigDecimal> codPerguntas = new ArrayList<BigDecimal>();
			if (consensosExistente.isEmpty())
			{
				nuPesqConsenso = BigDecimal.ZERO;
				consFinais = "";
				planoDeAcao = "";
			}
			else
			{
				// Only the first matching consensus is used; its note comes from the joined
				// consensus survey's OBSERVACAO, with null turned into an empty string.
				DynamicVO consensoExistente = consensosExistente.iterator().next();
				nuPesqConsenso = consensoExistente.asBigDecimal("NUPESQCONSENSO");
				consFinais = StringUtils.getNullAsEmpty(consensoExistente.asString("Pesquisa.OBSERVACAO"));
				planoDeAcao = StringUtils.getNullAsEmpty(consensoExistente.asString("PLANODEACAO"));

				// Buscar as perguntas que ja foram salvas na pesquisa
				Collection<DynamicVO> respostaDoConsenso = facade.findByDynamicFinderAsVO(new FinderWrapper("RespostaPerguntaPesquisa", "this.NUPESQ = ?", new Object[] { nuPesqConsenso }));

				// Collects the question codes that already have an answer in the consensus survey;
				// they are returned under PESQCONSENSO/PERGUNTAS.
				for (DynamicVO dynamicVO : respostaDoConsenso)
				{
					codPerguntas.add(dynamicVO.asBigDecimal("CODPERG"));
				}
			}

			NativeSql queryPerguntas = new NativeSql(jdbcWrapper, AvaliacaoDesempenhoSPBean.class, "Perguntas.sql");
			queryPerguntas.removeSQLComment("TIPOPERGUNTA");

			NativeSql queryPerguntasDependentes = new NativeSql(jdbcWrapper, AvaliacaoDesempenhoSPBean.class, "PerguntasDependentes.sql");
			queryPerguntasDependentes.removeSQLComment("TIPOPERGUNTA");
			// The three secondary queries are set to reuse their statements, unlike the main
			// query; all four get the same TIPOPERGUNTA comment removed before use.
			queryPerguntasDependentes.setReuseStatements(true);

			NativeSql queryInformacoesPergunta = new NativeSql(jdbcWrapper, AvaliacaoDesempenhoSPBean.class, "InformacoesPergunta.sql");
			queryInformacoesPergunta.removeSQLComment("TIPOPERGUNTA");
			queryInformacoesPergunta.setReuseStatements(true);

			NativeSql queryPerguntasTabulares = new NativeSql(jdbcWrapper, AvaliacaoDesempenhoSPBean.class, "PerguntasTabulares.sql");
			queryPerguntasTabulares.removeSQLComment("TIPOPERGUNTA");
			queryPerguntasTabulares.setReuseStatements(true);

			// The questionnaire comes from the evaluated survey's questions, not the evaluator's,
			// so both surveys are expected to share the same question set.
			QuestionarioHelper questionario = new QuestionarioHelper(nuPesqAvaliado);
			questionario.carregarPerguntas(queryPerguntas, queryPerguntasDependentes, queryInformacoesPergunta, queryPerguntasTabulares);

			Element perguntas = questionario.buildXML(true); // Isso já gera em questionário.
			// Response layout: CONSENSO holds the questionnaire XML, then PESQAVALIADO and
			// PESQAVALIADOR (NUPESQ, OBSERVACAO), then PESQCONSENSO (NUPESQ, CONSFINAIS,
			// PLANODEACAO, PERGUNTAS).
			Element consenso = new Element("CONSENSO");
			Element pesqAvaliado = new Element("PESQAVALIADO");
			Element pesqAvaliador = new Element("PESQAVALIADOR");
			Element pesqConsenso = new Element("PESQCONSENSO");
			Element codPerguntasElem = new Element("PERGUNTAS");

			XMLUtils.addContentElement(pesqAvaliado, "NUPESQ", nuPesqAvaliado);
			XMLUtils.addContentElement(pesqAvaliado, "OBSERVACAO", obsAvaliado);

			XMLUtils.addContentElement(pesqAvaliador, "NUPESQ", nuPesqAvaliador);
			XMLUtils.addContentElement(pesqAvaliador, "OBSERVACAO", obsAvaliador);

			XMLUtils.addContentElement(pesqConsenso, "NUPESQ", nuPesqConsenso);
			XMLUtils.addContentElement(pesqConsenso, "CONSFINAIS", consFinais);
			XMLUtils.addContentElement(pesqConsenso, "PLANODEACAO", planoDeAcao);

			for (BigDecimal codPerg : codPerguntas)
			{
				XMLUtils.addContentElement(codPerguntasElem, "CODPERG", codPerg);
			}
			pesqConsenso.addContent(codPerguntasElem);

			consenso.addContent(perguntas);
			consenso.addContent(pesqAvaliado);
			consenso.addContent(pesqAvaliador);
			consenso.addContent(pesqConsenso);

			ctx.getBodyElement().addContent(consenso);
		}
		catch (Exception e)
		{
			// Every failure, including the missing-survey messages above, is rethrown as
			// MGEModelException; the finally block closes both sessions either way.
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	/**
	 * Lists evaluations from queAvaliacao.sql. It first fills in the optional custom filter's FROM
	 * and WHERE placeholders, then appends fixed conditions for situation, evaluator and subject.
	 * Each row becomes an entity element with resolved display names, a formatted date and, for
	 * employees, the job title.
	 */
	public void buscarAvaliacoes(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = facade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element filtros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtros");
			Element personalizedFilter = filtros.getChild("filtroPersonalizado");

			String filSituacao = XMLUtils.getContentChildAsString(filtros, "SITUACAO");
			String filNomeInstancia = XMLUtils.getContentChildAsString(filtros, "NOMEINSTANCIA");
			BigDecimal filCodAvaliador = XMLUtils.getContentChildAsBigDecimal(filtros, "CODAVALIADOR");
			BigDecimal filAvaliado = XMLUtils.getContentChildAsBigDecimal(filtros, "AVALIADO");
			BigDecimal filAvaliadoAdd = XMLUtils.getContentChildAsBigDecimal(filtros, "AVALIADOADD");

			NativeSql queAvaliacao = new NativeSql(jdbcWrapper, AvaliacaoDesempenhoSPBean.class, "queAvaliacao.sql");

			// Starts empty, so the custom expression is used as is, with no leading AND.
			StringBuffer criteriaExpression = new StringBuffer();

			Collection<Object> parameters = null;

			if (personalizedFilter != null)
			{
				String filterExpression = XMLUtils.getContentChildAsString(personalizedFilter, "expression");
				if (filterExpression != null)
				{
					if (criteriaExpression.length() > 0)
						criteriaExpression.append(" AND ");
					criteriaExpression.append(filterExpression);
					parameters = ParameterUtils.processParameters(personalizedFilter.getChild("parameters"));
				}
			}

			EntityDAO.CompiledCriteria compiledCriteria = null;
			if (criteriaExpression.length() > 0)
				compiledCriteria = facade.getDAOInstance("AvaliacaoDesempenho").buildCompiledCriteria(criteriaExpression.toString(), null, (parameters != null) ? parameters.toArray() : null, true);

			String compFrom;
			if (compiledCriteria != null)
			{
				compFrom = compiledCriteria.getFrom();
			}
			else
			{
				compFrom = null;
			}

			// The placeholder is always replaced, with an empty string when there is no custom
			// filter, so the SQL stays valid without one.
			StringUtils.replaceString("/* ${fromPersonalizedFilter} */", StringUtils.getNullAsEmpty(compFrom), queAvaliacao.getSqlBuf(), true);

			String compWhere;
			if (compiledCriteria != null)
			{
				compWhere = StringUtils.getEmptyAsNull(compiledCriteria.getWhere());
				if (compWhere != null)
				{
					// Wrapped so it can follow the query's existing conditions; for example a
					// compiled where "X = ?" becomes " AND (X = ?)". TPQAVD is then replaced by
					// AVD throughout it.
					StringBuffer whereBuf = new StringBuffer(" AND (");
					whereBuf.append(compWhere).append(")");

					StringUtils.replaceString("TPQAVD", "AVD", whereBuf, true);
					compWhere = whereBuf.toString();
				}
			}
			else
			{
				compWhere = null;
			}

			StringUtils.replaceString("/* ${wherePersonalizedFilter} */", StringUtils.getNullAsEmpty(compWhere), queAvaliacao.getSqlBuf(), true);
			// Bind order must follow placeholder order: compiled-criteria parameters first, then
			// the instance name, then one value for each condition in the order it is appended
			// below.
			if (StringUtils.isNotEmpty(compWhere))
			{
				queAvaliacao.addParameter(compiledCriteria.getParams());
			}

			queAvaliacao.addParameter(filNomeInstancia);
			// "TD" means any situation; any other value, including null, adds an equality
			// condition on AVA.SITUACAO.
			if (!"TD".equals(filSituacao))
			{
				queAvaliacao.appendSql(" AND AVA.SITUACAO = ?");
				queAvaliacao.addParameter(filSituacao);
			}

			if (filCodAvaliador != null)
			{
				queAvaliacao.appendSql(" AND AVA.CODUSUAVALIADOR = ?");
				queAvaliacao.addParameter(filCodAvaliador);
			}

			if ((filAvaliado != null) || (filAvaliadoAdd != null))
			{
				// For two-part keys, AVALIADOADD filters CHAVE and AVALIADO filters CHAVE2, each
				// only when given; for other instances AVALIADO alone filters CHAVE and
				// AVALIADOADD is not used.
				boolean chaveComposta = "Funcionario".equalsIgnoreCase(filNomeInstancia) || "Contato".equalsIgnoreCase(filNomeInstancia) || "ContatoProspect".equalsIgnoreCase(filNomeInstancia);
				if (chaveComposta)
				{
					if (filAvaliadoAdd != null)
					{
						queAvaliacao.appendSql(" AND AVA.CHAVE = ?");
						queAvaliacao.addParameter(filAvaliadoAdd);
					}
					if (filAvaliado != null)
					{
						queAvaliacao.appendSql(" AND AVA.CHAVE2 = ?");
						queAvaliacao.addParameter(filAvaliado);
					}
				}
				else
				{
					queAvaliacao.appendSql(" AND AVA.CHAVE = ?");
					queAvaliacao.addParameter(filAvaliado);
				}
			}

			ResultSet rs = queAvaliacao.executeQuery();

			Element entities = new Element("entities");
			while (rs.next())
			{
				Element entity = new Element("entity");

				String nomeInstancia = rs.getString("NOMEINSTANCIA");
				String situacao = rs.getString("SITUACAO");

				BigDecimal codUsuAvaliador = rs.getBigDecimal("CODUSUAVALIADOR");
				BigDecimal chave = rs.getBigDecimal("CHAVE");
				BigDecimal chave2 = rs.getBigDecimal("CHAVE2");

				XMLUtils.addContentElement(entity, "NUAVALIACAO", rs.getBigDecimal("NUAVALIACAO"));
				XMLUtils.addContentElement(entity, "NUPLAAVALIADOR", rs.getBigDecimal("NUPLAAVALIADOR"));
				XMLUtils.addContentElement(entity, "NUPLAAVALIADO", rs.getBigDecimal("NUPLAAVALIADO"));
				XMLUtils.addContentElement(entity, "NOMEINSTANCIA", nomeInstancia);

				XMLUtils.addContentElement(entity, "CHAVE", chave);
				XMLUtils.addContentElement(entity, "CHAVE2", chave2);
				// The evaluated code shown is chave2 when it is non-zero, else chave; an employee
				// row with chave=1 and chave2=35 shows 35.
				XMLUtils.addContentElement(entity, "CODAVALIADO", (BigDecimalUtil.getValueOrZero(chave2).intValue() == 0) ? chave : chave2);
				// Each row runs its own primary-key lookups for the evaluated and evaluator names,
				// so the cost grows with the number of rows.
				XMLUtils.addContentElement(entity, "NOMEAVALIADO", getValorCampoApresentacao(nomeInstancia, chave, chave2, facade));

				XMLUtils.addContentElement(entity, "CODUSUAVALIADOR", codUsuAvaliador);
				XMLUtils.addContentElement(entity, "NOMEAVALIADOR", getValorCampoApresentacao("Usuario", codUsuAvaliador, BigDecimal.ZERO, facade));

				XMLUtils.addContentElement(entity, "SITUACAO", situacao);
				XMLUtils.addContentElement(entity, "DESCSITUACAO", situacoes.get(situacao));

				XMLUtils.addContentElement(entity, "DHAVALIACAO", TimeUtils.buildPrintableTimestamp(rs.getTimestamp("DHAVALIACAO").getTime(), "dd/MM/yyyy HH:mm:ss"));

				String cargo;
				if ("Funcionario".equalsIgnoreCase(nomeInstancia))
				{
					// Employee rows are looked up by the two-part key (chave, chave2) to read
					// their Cargo; for example code 12 and description "Analista" give "12 -
					// Analista". Other instances get "N/A".
					DynamicVO cargoVO = ((DynamicVO) facade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[] { chave, chave2 })).asDymamicVO("Cargo");
					cargo = String.format("%s - %s", String.valueOf(cargoVO.asBigDecimal("CODCARGO")), cargoVO.asString("DESCRCARGO"));
				}
				else
				{
					cargo = "N/A";
				}

				XMLUtils.addContentElement(entity, "CARGO", cargo);
				entities.addContent(entity);
			}

			ctx.getBodyElement().addContent(entities);

			JdbcUtils.closeResultSet(rs);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Builds the Pesquisa finder for one planning and one subject. The instance name picks the
	 * survey columns: two-part subjects bind chave then chave2, one-part subjects bind chave only.
	 * Any other name throws msgConsensoNaoPreparado. Results are ordered newest first by DHALTER.
	 */
	private FinderWrapper montarFinderPesquisa(BigDecimal nuPla, String nomeInstancia, BigDecimal chave, BigDecimal chave2) throws Exception
	{
		StringBuffer where = new StringBuffer("this.NUPLA = ?");
		List<Object> params = new ArrayList<Object>();
		params.add(nuPla);

		if ("Funcionario".equalsIgnoreCase(nomeInstancia))
		{
			where.append(" AND this.CODEMPFUNPESQ = ? AND this.CODFUNCPESQ = ?");
			params.add(chave);
			params.add(chave2);
		}
		else if ("Contato".equalsIgnoreCase(nomeInstancia))
		{
			where.append(" AND this.CODPARCPESQ = ?");
			where.append(" AND this.CODCONTATOPESQ = ?");
			params.add(chave);
			params.add(chave2);
		}
		else if ("Servico".equalsIgnoreCase(nomeInstancia))
		{
			where.append(" AND this.CODPRODPESQ = ?");
			params.add(chave);
		}
		else if ("ContatoProspect".equalsIgnoreCase(nomeInstancia))
		{
			where.append(" AND this.CODPAPPESQ = ? AND this.CODCONTATOPESQ = ?");
			params.add(chave);
			params.add(chave2);
		}
		else if ("ParceiroProspect".equalsIgnoreCase(nomeInstancia))
		{
			where.append(" AND this.CODPAPPESQ = ?");
			params.add(chave);
		}
		else if ("Parceiro".equalsIgnoreCase(nomeInstancia))
		{
			where.append(" AND this.CODPARCPESQ = ?");
			params.add(chave);
		}
		else if ("Usuario".equalsIgnoreCase(nomeInstancia))
		{
			where.append(" AND this.CODUSUPESQ = ?");
			params.add(chave);
		}
		else
		{
			throw new Exception(I18nServerSideBundle.getString("msgConsensoNaoPreparado", AvaliacaoDesempenhoSPBean.class, nomeInstancia));
		}

		// Parameter order matches the placeholders appended above: NUPLA first, then the subject
		// keys.
		FinderWrapper finderPesquisa = new FinderWrapper("Pesquisa", where.toString(), params.toArray());
		finderPesquisa.setOrderBy("this.DHALTER DESC");
		return finderPesquisa;
	}

	/**
	 * Saves a consensus in one transaction. When nuPesConsenso is 0 it creates a survey, its
	 * answers and the Consenso row. Otherwise it updates the existing survey and consensus, and
	 * creates, updates or deletes each answer. It replies with the new situation label.
	 */
	@SuppressWarnings("unchecked")
	public void salvarConsenso(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();

			Element consenso = XMLUtils.getRequiredChild(ctx.getRequestBody(), "consenso");
			BigDecimal nuPesAvaliado = XMLUtils.getRequiredAttributeAsBigDecimal(consenso, "nuPesAvaliado");
			BigDecimal nuPesAvaliador = XMLUtils.getRequiredAttributeAsBigDecimal(consenso, "nuPesAvaliador");
			BigDecimal nuPesConsenso = XMLUtils.getRequiredAttributeAsBigDecimal(consenso, "nuPesConsenso");
			BigDecimal nuAvaliacao = XMLUtils.getRequiredAttributeAsBigDecimal(consenso, "nuAvaliacao");
			BigDecimal pctConcluido = XMLUtils.getRequiredAttributeAsBigDecimal(consenso, "pctConcluido");
			String consFinais = XMLUtils.getContentChildAsString(consenso, "consFinais");
			String planoDeAcao = XMLUtils.getContentChildAsString(consenso, "planoDeAcao");

			Element respostas = XMLUtils.getRequiredChild(consenso, "respostas");
			List<Element> listaDeRespostas = respostas.getChildren();

			// nuPesConsenso is required, so it is never null here; 0, as sent by prepararConsenso
			// when no consensus exists, selects the create path.
			if ((nuPesConsenso != null) && (nuPesConsenso.intValue() == 0))
			{
				DynamicVO pesquisaVO = (DynamicVO) facade.getDefaultValueObjectInstance("Pesquisa");

				long now = System.currentTimeMillis();
				// The consensus survey gets NUPLA 0 and type "U"; its date is today with the time
				// cleared, and the hour is stored separately as a decimal from the same instant.
				pesquisaVO.setProperty("NUPLA", BigDecimal.ZERO);
				pesquisaVO.setProperty("OBSERVACAO", StringUtils.getNullAsEmpty(consFinais));
				pesquisaVO.setProperty("DTAPLICACAO", new Timestamp(TimeUtils.clearTime(now)));
				pesquisaVO.setProperty("TIPOPESQ", "U");
				pesquisaVO.setProperty("HORAAPLICACAO", TimeUtils.getHoraDecimal(new Timestamp(now)));

				pesquisaVO = (DynamicVO) facade.createEntity("Pesquisa", pesquisaVO).getValueObject();
				// The generated NUPESQ is read back from the created entity, because the answers
				// and the Consenso row below need it.
				nuPesConsenso = (BigDecimal) pesquisaVO.getProperty("NUPESQ");

				for (Element r : listaDeRespostas)
				{
					BigDecimal codPerg = XMLUtils.getRequiredAttributeAsBigDecimal(r, "codPerg");
					String codResp = XMLUtils.getRequiredAttributeAsString(r, "codResp");

					// "X" marks an unanswered question and no row is created for it; any other
					// codResp must parse as a number, or the whole save fails and rolls back.
					if (!"X".equals(codResp))
					{
						DynamicVO respPergVO = (DynamicVO) facade.getDefaultValueObjectInstance("RespostaPerguntaPesquisa");
						respPergVO.setProperty("NUPESQ", nuPesConsenso);
						respPergVO.setProperty("CODPERG", codPerg);
						respPergVO.setProperty("CODRESP", new BigDecimal(codResp));
						facade.createEntity("RespostaPerguntaPesquisa", respPergVO);
					}
				}

				DynamicVO consensoVO = (DynamicVO) facade.getDefaultValueObjectInstance("Consenso");
				consensoVO.setProperty("NUPESQ", nuPesAvaliador);
				consensoVO.setProperty("NUPESQAVALIADO", nuPesAvaliado);
				consensoVO.setProperty("NUPESQCONSENSO", nuPesConsenso);
				consensoVO.setProperty("NUAVALIACAO", nuAvaliacao);
				// Status is "F" only when the integer part of pctConcluido is exactly 100,
				// otherwise "I"; for example 99.9 truncates to 99 and gives "I".
				consensoVO.setProperty("STATUS", (pctConcluido.intValue() == 100) ? "F" : "I");
				consensoVO.setProperty("PLANODEACAO", StringUtils.getNullAsEmpty(planoDeAcao));
				consensoVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
				consensoVO.setProperty("DHALTER", new Timestamp(now));

				facade.createEntity("Consenso", consensoVO);
			}
			else
			{
				// On update, NUPLA and TIPOPESQ stay as created; only the note and the application
				// date and hour are refreshed.
				PersistentLocalEntity pesquisaEntity = facade.findEntityByPrimaryKey("Pesquisa", nuPesConsenso);
				DynamicVO pesquisaVO = (DynamicVO) pesquisaEntity.getValueObject();

				long now = System.currentTimeMillis();
				pesquisaVO.setProperty("OBSERVACAO", StringUtils.getNullAsEmpty(consFinais));
				pesquisaVO.setProperty("DTAPLICACAO", new Timestamp(TimeUtils.clearTime(now)));
				pesquisaVO.setProperty("HORAAPLICACAO", TimeUtils.getHoraDecimal(new Timestamp(now)));
				pesquisaEntity.setValueObject(pesquisaVO);

				for (Element r : listaDeRespostas)
				{
					BigDecimal codPerg = XMLUtils.getRequiredAttributeAsBigDecimal(r, "codPerg");
					String codResp = XMLUtils.getRequiredAttributeAsString(r, "codResp");
					FinderWrapper finderPergunta = new FinderWrapper("RespostaPerguntaPesquisa", "this.NUPESQ = ? AND this.CODPERG = ?", new Object[] { nuPesConsenso, codPerg });

					Collection<PersistentLocalEntity> listaPerguntas = facade.findByDynamicFinder("RespostaPerguntaPesquisa", finderPergunta);
					// Verificar se a pergunta ja foi respondida anteriormente para salvar ou atualizar
					if (listaPerguntas.isEmpty() && !"X".equals(codResp))
					{
						DynamicVO respPergVO = (DynamicVO) facade.getDefaultValueObjectInstance("RespostaPerguntaPesquisa");
						respPergVO.setProperty("NUPESQ", nuPesConsenso);
						respPergVO.setProperty("CODPERG", codPerg);
						respPergVO.setProperty("CODRESP", new BigDecimal(codResp));
						facade.createEntity("RespostaPerguntaPesquisa", respPergVO);
					}
					else if ("X".equals(codResp))
					{
						facade.removeByCriteria(finderPergunta);
					}
					else
					{
						PersistentLocalEntity perguntaEntity = listaPerguntas.iterator().next();
						DynamicVO perguntaVo = (DynamicVO) perguntaEntity.getValueObject();
						perguntaVo.setProperty("CODRESP", new BigDecimal(codResp));
						perguntaEntity.setValueObject(perguntaVo);
					}
				}

				// The Consenso key order is (evaluator survey, evaluated survey, consensus
				// survey), matching the fields set when it was created.
				PersistentLocalEntity consensoEntity = facade.findEntityByPrimaryKey("Consenso", new Object[] { nuPesAvaliador, nuPesAvaliado, nuPesConsenso });
				DynamicVO consensoVO = (DynamicVO) consensoEntity.getValueObject();
				consensoVO.setProperty("STATUS", (pctConcluido.intValue() == 100) ? "F" : "I");
				consensoVO.setProperty("PLANODEACAO", StringUtils.getNullAsEmpty(planoDeAcao));
				consensoVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
				consensoVO.setProperty("DHALTER", new Timestamp(now));
				consensoEntity.setValueObject(consensoVO);
			}

			Element response = new Element("response");
			// The returned label uses the same 100 test as STATUS: CO when complete, otherwise CI.
			XMLUtils.addAttributeElement(response, "situacaoAtualizada", (pctConcluido.intValue() == 100) ? situacoes.get("CO") : situacoes.get("CI"));
			ctx.getBodyElement().addContent(response);
		}
		catch (Exception e)
		{
			// Marks the container transaction for rollback so that entities created earlier in
			// this call are undone with the failure.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Starts an evaluation from an existing planning. The planning is cloned first because the
	 * copied recipients and the new AvaliacaoDesempenho row both need the clone's generated NUPLA.
	 * A missing or zero NUPLA makes the call do nothing and return no error.
	 */
	public void dispararAvaliacao(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade facade = EntityFacadeFactory.getDWFFacade();

			Element planejamento = XMLUtils.getRequiredChild(ctx.getRequestBody(), "PLANEJAMENTO");
			BigDecimal nuPla = XMLUtils.getAttributeAsBigDecimal(planejamento, "NUPLA");
			BigDecimal codUsuAvaliador = XMLUtils.getAttributeAsBigDecimal(planejamento, "CODUSUAVALIADOR");

			if ((nuPla != null) && (nuPla.intValue() != 0))
			{
				DynamicVO planejamentoVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("Planejamento", nuPla);

				BigDecimal nuPlaNovo = criarPlanejamento(planejamentoVO, codUsuAvaliador, facade);
				criarDestinatarios(planejamentoVO, nuPlaNovo, facade);
				criarAvaliacao(nuPla, nuPlaNovo, ((AuthenticationInfo) ctx.getAutentication()).getUserID(), facade);
			}
		}
		catch (Exception e)
		{
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Records the evaluation: NUPLA holds the new cloned planning and NUPLAAVALIADO the source
	 * planning, stamped with the requesting user and the current time.
	 */
	private void criarAvaliacao(BigDecimal nuPla, BigDecimal nuPlaNovo, BigDecimal codUsu, EntityFacade facade) throws Exception
	{
		DynamicVO avaliacaoDesempenhoVO = (DynamicVO) facade.getDefaultValueObjectInstance("AvaliacaoDesempenho");

		long now = System.currentTimeMillis();
		avaliacaoDesempenhoVO.setProperty("NUPLA", nuPlaNovo);
		avaliacaoDesempenhoVO.setProperty("NUPLAAVALIADO", nuPla);
		avaliacaoDesempenhoVO.setProperty("CODUSU", codUsu);
		avaliacaoDesempenhoVO.setProperty("DHALTER", new Timestamp(now));

		facade.createEntity("AvaliacaoDesempenho", avaliacaoDesempenhoVO);
	}

	/**
	 * Copies every recipient of the source planning onto the new one, changing only NUPLA on each
	 * clone; an empty collection creates nothing.
	 */
	private void criarDestinatarios(DynamicVO planejamentoVO, BigDecimal nuPlaNovo, EntityFacade facade) throws Exception
	{
		Collection<DynamicVO> listaDestinatario = planejamentoVO.asCollection("DestinatarioPlanejamento");

		for (DynamicVO destVO : listaDestinatario)
		{
			DynamicVO cloneDestVO = (DynamicVO) destVO.buildClone();
			cloneDestVO.setProperty("NUPLA", nuPlaNovo);
			facade.createEntity("DestinatarioPlanejamento", cloneDestVO).getValueObject();
		}
	}

	/**
	 * Clones the planning with NUPLA cleared so creation assigns a new key. The clone has status
	 * "C", FORMADEAPLICAR "5", the email and send settings cleared, and the given evaluator. The
	 * method returns the generated NUPLA.
	 */
	private BigDecimal criarPlanejamento(DynamicVO planejamentoVO, BigDecimal codUsuAvaliador, EntityFacade facade) throws Exception
	{
		DynamicVO clonePlanejVO = (DynamicVO) planejamentoVO.buildClone();

		clonePlanejVO.setProperty("NUPLA", null);
		clonePlanejVO.setProperty("STATUS", "C");
		clonePlanejVO.setProperty("FORMADEAPLICAR", "5");
		clonePlanejVO.setProperty("MODELOEMAIL", null);
		clonePlanejVO.setProperty("ASSUNTOEMAIL", null);
		clonePlanejVO.setProperty("MAXENVIO", null);
		clonePlanejVO.setProperty("INTERVALOENVIO", null);
		clonePlanejVO.setProperty("CODUSUAVALIADOR", codUsuAvaliador);

		clonePlanejVO = (DynamicVO) facade.createEntity("Planejamento", clonePlanejVO).getValueObject();

		return clonePlanejVO.asBigDecimal("NUPLA");
	}

	/**
	 * Uses a one-part key when chave2 is null or zero, otherwise (chave, chave2); it returns the
	 * value of the instance's presentation field from the data dictionary. Users are looked up
	 * with chave2 ZERO, so they always use a one-part key.
	 */
	private String getValorCampoApresentacao(String nomeInstancia, BigDecimal chave, BigDecimal chave2, EntityFacade facade) throws Exception
	{
		DynamicVO dynamicVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO(nomeInstancia, (BigDecimalUtil.getValueOrZero(chave2).intValue() == 0) ? new Object[]{ chave } : new Object[]{ chave, chave2 });
		return dynamicVO.asString(DataDictionaryUtils.getPresentationField(facade, nomeInstancia));
	}

	/**
	 * The container calls this before any business method; the stored context is what the two
	 * writing methods use for rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}

}
