/*
 * Session bean that serves questionnaire and survey service calls. Each public method reads an XML
 * request body (or, once, an HTTP parameter) from the ServiceContext, reads or writes entities
 * through the DWF entity facade or plain JDBC, and appends an XML result to the response body. The
 * write operations first call setupContext to store the logged-in user and current timestamps in
 * the JapeSessionContext. The link operations then go through criarPergunta, which branches to
 * criarPerguntaTabular or creates the answers and relations itself. The read operations either
 * build SQL text with bound parameters or load SQL from resources through NativeSql and
 * QuestionarioHelper. Every method closes its JapeSession or JDBC session in finally and rethrows
 * failures through MGEModelException.throwMe; the save and link methods also mark the container
 * transaction rollback-only first.
 */
package br.com.meldaria.pesq.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.questionario.PreenchimentoQuestionarioHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.pesq.model.helper.QuestionarioHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.jdom.Element;

/**
 * Holds no per-call state in fields. The only instance state is the SessionContext handed over by
 * the container, which is used to mark transactions rollback-only.
 */
public class QuestionarioSPBean implements SessionBean {
	/**
	 * Filter codes compared with the tipoFiltro attribute in getPesquisasAplicadas: "P" keeps only
	 * surveys still pending grading, and "C" keeps only those with nothing left to grade.
	 */
	private static String TIPO_FILTRO_PESQUISA_PENDENTES = "P";
	private static String TIPO_FILTRO_PESQUISA_CORRIGIDAS = "C";

	/**
	 * Set by setSessionContext and used only in the catch blocks of salvarRespostasQuestionario
	 * and the two vincular methods to call setRollbackOnly.
	 */
	private SessionContext context;

	/**
	 * The lifecycle callbacks below are empty because the bean keeps no resources between calls
	 * that would need setting up or releasing.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Copies the answer options of question codPergOrig onto question codPergDest. It loads the
	 * origin question as a VO, detaches its RespostaPergunta rows from their keys, sets that
	 * collection as the destination's RespostaPergunta property and writes the destination VO back
	 * through setValueObject.
	 */
	public void copiarRespostas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Session properties such as usuario_logado must be in place before the destination
			// entity is written.
			setupContext(ctx);
			Element pergElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pergunta");
			BigDecimal codPergOrig = XMLUtils.getRequiredAttributeAsBigDecimal(pergElem, "codPergOrig");
			BigDecimal codPergDest = XMLUtils.getRequiredAttributeAsBigDecimal(pergElem, "codPergDest");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO perguntaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta",
					codPergOrig);
			PersistentLocalEntity perguntaDestino = dwfEntityFacade.findEntityByPrimaryKey("Pergunta", codPergDest);
			Collection novasRespostas = new ArrayList();
			for (Iterator ite = perguntaOrigemVO.asCollection("RespostaPergunta").iterator(); ite.hasNext();) {
				DynamicVO respostaVO = (DynamicVO) ite.next();
				// The primary key and both key columns are nulled so the copied VOs no longer
				// identify the origin question's rows once they are attached to the destination.
				respostaVO.setPrimaryKey(null);
				respostaVO.setProperty("CODPERG", null);
				respostaVO.setProperty("CODRESP", null);
				novasRespostas.add(respostaVO);
			}
			DynamicVO perguntaDestinoVO = (DynamicVO) perguntaDestino.getValueObject();
			perguntaDestinoVO.setProperty("RespostaPergunta", novasRespostas);
			perguntaDestino.setValueObject(perguntaDestinoVO);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * For each <questionario> child of <questionarios>, checks whether it was already answered
	 * (unless in preview) and asks PreenchimentoQuestionarioHelpper for the data needed to fill it
	 * in. The non-null results are gathered under a new <questionarios> element.
	 */
	public void getDadosPreenchimentoQuestionario(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element questionariosEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "questionarios");
			Element result = new Element("questionarios");
			for (Object objElement : questionariosEl.getChildren("questionario")) {
				Element questionario = (Element) objElement;
				BigDecimal nuPla = XMLUtils.getAttributeAsBigDecimal(questionario, "nupla");
				BigDecimal nuInstancia = XMLUtils.getAttributeAsBigDecimal(questionario, "nuinst");
				BigDecimal chave = XMLUtils.getAttributeAsBigDecimal(questionario, "codigo");
				BigDecimal chave2 = XMLUtils.getAttributeAsBigDecimal(questionario, "codigo2");
				BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(questionario, "codEmp");
				BigDecimal codQuest = XMLUtils.getAttributeAsBigDecimal(questionario, "codquest");
				BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(questionario, "sequencia");
				String tipo = questionario.getAttributeValue("tipo");
				// "previs" is required. Boolean.parseBoolean returns true only for the text
				// "true", ignoring case, so any other value means a real fill-in rather than a
				// preview.
				boolean preVisualizacao = Boolean
						.parseBoolean(XMLUtils.getRequiredAttributeAsString(questionario, "previs"));
				// Preview skips the answered check so a questionnaire can still be viewed.
				// Otherwise a single already-answered entry throws, and the whole request fails
				// even if the other entries are fine.
				if (!preVisualizacao && respondidoPorInstancia(nuPla, nuInstancia, chave, chave2, sequencia)) {
					throw new Exception("Questionário já respondido pelo usuário");
				}
				Element quest = PreenchimentoQuestionarioHelpper.getDadosPreenchimentoQuestionario(nuPla, chave,
						chave2, codEmp, codQuest, tipo, dwfEntityFacade, preVisualizacao);
				// The helper may return null for an entry; such entries are dropped without an
				// error.
				if (quest != null) {
					result.addContent(quest);
				}
			}
			// When every entry was dropped (for example, one questionnaire for which the helper
			// returned null), the response holds only an <info> element with the expired-deadline
			// message.
			if (result.getChildren().size() > 0) {
				ctx.getBodyElement().addContent(result);
			} else {
				Element info = new Element("info");
				info.addContent(
						"Não é possivel responder este questionário pois a sua data limite de resposta expirou.");
				ctx.getBodyElement().addContent(info);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the structure of one questionnaire, identified by the required "codigo" attribute,
	 * as built by PreenchimentoQuestionarioHelpper.buildQuestionarioElement.
	 */
	public void getDadosQuestionario(ServiceContext ctx) throws MGEModelException {
		EntityFacade dwfFacade = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element questionarioElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "questionario");
			BigDecimal codigoQuestionario = XMLUtils.getRequiredAttributeAsBigDecimal(questionarioElement, "codigo");
			Element dadosQuestionario = PreenchimentoQuestionarioHelpper.buildQuestionarioElement(codigoQuestionario,
					dwfFacade);
			ctx.getBodyElement().addContent(dadosQuestionario);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists data-dictionary instances whose upper-cased name is in a fixed set. An instance is
	 * emitted only when its primary key has one or two fields and all of them are integer fields.
	 * Each emitted entry carries the key field names, a presentation field and the instance
	 * referenced through a link on the first key field.
	 */
	public void getInstancias(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Only the WHERE fragment is built here. The FinderWrapper applies it to dd.Instancia
			// through the core facade, and UPPER makes the name match case-insensitive.
			StringBuffer sqlBuf = new StringBuffer(128);
			sqlBuf.append(" UPPER(NOMEINSTANCIA) IN (");
			sqlBuf.append(" 'USUARIO',");
			sqlBuf.append(" 'PARCEIRO',");
			sqlBuf.append(" 'FUNCIONARIO',");
			sqlBuf.append(" 'CANDIDATO',");
			sqlBuf.append(" 'PARCEIROPROSPECT',");
			sqlBuf.append(" 'CONTATOPROSPECT',");
			sqlBuf.append(" 'CONTATO',");
			sqlBuf.append(" 'SERVICO')");
			FinderWrapper finder = new FinderWrapper("dd.Instancia", sqlBuf.toString());
			Collection<InstanciaVO> instancias = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(finder);
			Element instanciasElem = new Element("instancias");
			for (InstanciaVO instanciaVO : instancias) {
				String nomeInstancia = instanciaVO.getNome();
				String nomeTab = instanciaVO.getNomeTabela();
				EntityDAO instanciaDAO = null;
				// Instances for which no DAO can be obtained are skipped without an error.
				try {
					instanciaDAO = dwfEntityFacade.getDAOInstance(nomeInstancia);
				} catch (Exception ignored) {
					continue;
				}

				// One finder is reused for every key member. Its two arguments (table name, field
				// name) are replaced on each pass by setFinderArguments.
				FinderWrapper fieldFinder = new FinderWrapper("Campo", "this.NOMETAB = ? and this.NOMECAMPO = ?", null);

				// A null DAO aborts the whole listing, unlike a failing lookup, which only skips
				// the instance.
				if (instanciaDAO == null) {
					throw new IllegalStateException("Não foi possível carregar os dados da instancia '" + nomeInstancia
							+ "'");
				}
				Collection members = instanciaDAO.getEntity().getEntityKey().getMembers();
				String presentationField = "";
				// Keys with zero or three or more members are skipped. This is what keeps the
				// index within the two-slot arrays declared below.
				if (members.size() != 1 && members.size() != 2) {
					continue;
				}
				boolean todosCamposInteiros = true;
				int i = 0;
				String[] nomesCamposPK = new String[2];
				BigDecimal[] numsCamposPK = new BigDecimal[2];
				// The field name and NUCAMPO are stored in key-iteration order. For a single-field
				// key, slot 1 stays null, so NOMECHAVE2 is later written as null.
				for (Iterator ite = members.iterator(); ite.hasNext();) {
					EntityKeyMember keyMember = (EntityKeyMember) ite.next();
					fieldFinder.setFinderArguments(new Object[] { nomeTab, keyMember.getFieldName() });
					Collection campoVOCollection = dwfEntityFacade.findByDynamicFinderAsVO(fieldFinder);
					if (campoVOCollection.isEmpty()) {
						throw new IllegalStateException(
								"Erro interno: Campo '" + nomeTab + "->" + keyMember.getFieldName()
										+ "' não encontrado no dicionário de dados do sistema.");
					}
					DynamicVO campoVO = (DynamicVO) campoVOCollection.iterator().next();
					// Any key field whose TIPCAMPO is not "I" clears the flag, which later
					// excludes the instance from the output.
					if (!"I".equals(campoVO.getProperty("TIPCAMPO"))) {
						todosCamposInteiros = false;
					}
					nomesCamposPK[i] = (String) campoVO.getProperty("NOMECAMPO");
					numsCamposPK[i] = (BigDecimal) campoVO.getProperty("NUCAMPO");
					i++;

					// This query depends only on the table, so each key member repeats it with the
					// same result. The first field marked APRESENTACAO='S' wins, and
					// presentationField stays "" when there is none.
					FinderWrapper presentationFinder = new FinderWrapper("Campo",
							"this.NOMETAB=? AND APRESENTACAO='S'", new Object[] { nomeTab });
					Collection<DynamicVO> camposApresentacao = dwfEntityFacade
							.findByDynamicFinderAsVO(presentationFinder);
					if (camposApresentacao.iterator().hasNext()) {
						DynamicVO fieldVO = camposApresentacao.iterator().next();
						presentationField = fieldVO.asString("NOMECAMPO");
					}
				}
				if (todosCamposInteiros) {
					// Finds the destination instance linked from the first key field
					// (NUCAMPOORIG), keeping only links whose origin/destination instance pair
					// occurs exactly once in TDDLGC. Only the first returned row is read.
					String queryString = "SELECT DEST.NUINSTANCIA , DEST.NOMEINSTANCIA , DEST.DESCRINSTANCIA FROM TDDLGC LGC INNER JOIN TDDINS DEST ON (DEST.NUINSTANCIA = LGC.NUINSTDEST) WHERE LGC.NUCAMPOORIG = ? AND (SELECT COUNT(1) FROM TDDLGC LGC2 WHERE NUINSTORIG = LGC.NUINSTORIG AND LGC2.NUINSTDEST = LGC.NUINSTDEST) = 1";
					PreparedStatement queryStatement = jdbc.getPreparedStatement(queryString);

					queryStatement.setBigDecimal(1, numsCamposPK[0]);

					ResultSet result = queryStatement.executeQuery();

					String numInstanciaReferenciada = "";
					String nomeInstanciaReferenciada = "";
					String descrInstanciaReferenciada = "";
					if (result.next()) {
						numInstanciaReferenciada = result.getBigDecimal("NUINSTANCIA").toString();
						nomeInstanciaReferenciada = result.getString("NOMEINSTANCIA");
						descrInstanciaReferenciada = result.getString("DESCRINSTANCIA");
					}
					// A two-field key with no referenced instance is skipped. A single-field key
					// is still emitted, with empty reference name and description.
					if (members.size() == 2 && "".equals(numInstanciaReferenciada)) {
						continue;
					}
					Element instanciaElem = new Element("instancia");
					XMLUtils.addContentElement(instanciaElem, "NOMEINSTANCIA", nomeInstancia);
					XMLUtils.addContentElement(instanciaElem, "NUINSTANCIA", instanciaVO.getNumero());
					XMLUtils.addContentElement(instanciaElem, "DESCRINSTANCIA", instanciaVO.getDescricao());
					XMLUtils.addContentElement(instanciaElem, "NOMETAB", nomeTab);
					XMLUtils.addContentElement(instanciaElem, "NOMEINSTANCIA_REFERENCIADA", nomeInstanciaReferenciada);
					XMLUtils.addContentElement(instanciaElem, "DESCRINSTANCIA_REFERENCIADA",
							descrInstanciaReferenciada);
					XMLUtils.addContentElement(instanciaElem, "NOMECHAVE", nomesCamposPK[0]);
					XMLUtils.addContentElement(instanciaElem, "NOMECHAVE2", nomesCamposPK[1]);
					XMLUtils.addContentElement(instanciaElem, "NOMEAPRESENTACAO", presentationField);
					instanciasElem.addContent(instanciaElem);
				}
			}

			ctx.getBodyElement().addContent(instanciasElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JapeSession is closed first and the JDBC session after it. The null check covers
			// a failure before the wrapper was obtained.
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Loads every question of survey nuPesq. Four SQL resources, loaded relative to this class,
	 * are handed to QuestionarioHelper, which runs them through carregarPerguntas and renders the
	 * result with buildXML.
	 */
	public void getPerguntasPesquisa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			Element filtroPesquisaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pesquisa");
			BigDecimal nuPesq = XMLUtils.getRequiredAttributeAsBigDecimal(filtroPesquisaElem, "nuPesq");

			NativeSql queryPerguntas = new NativeSql(jdbc, QuestionarioSPBean.class, "Perguntas.sql");
			queryPerguntas.setReuseStatements(true);

			NativeSql queryPerguntasDependentes = new NativeSql(jdbc, QuestionarioSPBean.class,
					"PerguntasDependentes.sql");
			queryPerguntasDependentes.setReuseStatements(true);

			NativeSql queryInformacoesPergunta = new NativeSql(jdbc, QuestionarioSPBean.class,
					"InformacoesPergunta.sql");
			queryInformacoesPergunta.setReuseStatements(true);

			NativeSql queryPerguntasTabulares = new NativeSql(jdbc, QuestionarioSPBean.class,
					"PerguntasTabulares.sql");
			queryPerguntasTabulares.setReuseStatements(true);

			QuestionarioHelper questionario = new QuestionarioHelper(nuPesq);
			questionario.carregarPerguntas(queryPerguntas, queryPerguntasDependentes, queryInformacoesPergunta,
					queryPerguntasTabulares);
			Element resp = questionario.buildXML();
			ctx.getBodyElement().addContent(resp);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Lists applied surveys (TPQPES joined with their plan in TPQPLA) that match optional filters
	 * from <filtroPesquisa>, newest first. This method opens only a JDBC session, with no
	 * JapeSession.
	 */
	public void getPesquisasAplicadas(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			Element filtroPesquisaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtroPesquisa");
			BigDecimal nuPesq = XMLUtils.getAttributeAsBigDecimal(filtroPesquisaElem, "nuPesq");
			BigDecimal nuPla = XMLUtils.getAttributeAsBigDecimal(filtroPesquisaElem, "nuPla");
			Timestamp dtInicialPla = XMLUtils.getAttributeAsTimestamp(filtroPesquisaElem, "dtInicialPla");
			Timestamp dtFinalPla = XMLUtils.getAttributeAsTimestamp(filtroPesquisaElem, "dtFinalPla");
			String nomePesq = StringUtils
					.getEmptyAsNull(XMLUtils.getContentAsString(filtroPesquisaElem.getChild("nomePesq")));
			String tipoPesq = XMLUtils.getAttributeAsString(filtroPesquisaElem, "tipoPesq");
			String tipoFiltro = XMLUtils.getAttributeAsString(filtroPesquisaElem, "tipoFiltro");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(filtroPesquisaElem, "codParc");
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" PES.NUPESQ,");
			sql.append(" PLA.DESCRICAO, ");
			sql.append(" PES.NOMEPESQ,");
			sql.append(" PES.DTAPLICACAO,");
			sql.append(" PES.TIPOPESQ,");
			// SITUACAO column: "Pendente de correção" when the survey has any answer row with NOTA
			// null, on a question of TIPO '0' or '1', whose chosen option has a positive NOTA;
			// otherwise "Corrigido". The same predicate is reused by the tipoFiltro clauses.
			sql.append(" CASE");
			sql.append("   WHEN EXISTS( ");
			sql.append("\t\t\t\tSELECT 1 ");
			sql.append("\t\t\t\tFROM TPQRPE RPE");
			sql.append("\t\t\t\tINNER JOIN TPQPER PER ON (RPE.CODPERG = PER.CODPERG)");
			sql.append("\t\t\t\tINNER JOIN TPQRES RES ON (RPE.CODPERG = RES.CODPERG AND RPE.CODRESP = RES.CODRESP)");
			sql.append(
					"\t\t\t\tWHERE RPE.NOTA IS NULL AND PER.TIPO IN ('0','1') AND RES.NOTA IS NOT NULL AND RES.NOTA > 0 AND ");
			sql.append("\t\t\t\t      RPE.NUPESQ = PES.NUPESQ");
			sql.append("               )");
			sql.append("     THEN 'Pendente de correção'");
			sql.append("   ELSE 'Corrigido'");
			sql.append(" END,");
			sql.append(" PES.NOTAFINAL,");
			sql.append(" PES.OBSERVACAO,");
			sql.append(" PES.HORAAPLICACAO,");
			// Picks the surveyed person's name from the table that matches TIPOPESQ (U, P, F, R or
			// C). Any other type yields NULL. The next CASE returns the matching code column in
			// the same way.
			sql.append(" CASE");
			sql.append("  WHEN PES.TIPOPESQ = 'U'");
			sql.append("     THEN (SELECT USU.NOMEUSU FROM TSIUSU USU WHERE USU.CODUSU = PES.CODUSUPESQ)");
			sql.append("  WHEN PES.TIPOPESQ = 'P'");
			sql.append("     THEN (SELECT PAR.NOMEPARC FROM TGFPAR PAR WHERE PAR.CODPARC = PES.CODPARCPESQ)");
			sql.append(
					"  WHEN PES.TIPOPESQ = 'F'");
			sql.append(
					"     THEN (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC = PES.CODFUNCPESQ AND FUN.CODEMP = PES.CODEMPFUNPESQ)");
			sql.append("  WHEN PES.TIPOPESQ = 'R'");
			sql.append("     THEN (SELECT PAP.NOMEPAP FROM TCSPAP PAP WHERE PAP.CODPAP = PES.CODPAPPESQ)");
			sql.append("  WHEN PES.TIPOPESQ = 'C'");
			sql.append(
					"     THEN (SELECT BCO.NOMECANDIDATO FROM TFCBCO BCO WHERE BCO.NUCURRICULO = PES.NUCURRICULOPESQ)");
			sql.append(" END,");
			sql.append(" CASE");
			sql.append("  WHEN PES.TIPOPESQ = 'U'");
			sql.append("     THEN PES.CODUSUPESQ");
			sql.append("  WHEN PES.TIPOPESQ = 'P'");
			sql.append("     THEN PES.CODPARCPESQ");
			sql.append("  WHEN PES.TIPOPESQ = 'F'");
			sql.append("     THEN PES.CODFUNCPESQ");
			sql.append("  WHEN PES.TIPOPESQ = 'R'");
			sql.append("     THEN PES.CODPAPPESQ");
			sql.append("  WHEN PES.TIPOPESQ = 'C'");
			sql.append("     THEN PES.NUCURRICULOPESQ");
			sql.append(" END,");
			sql.append(" PLA.CODPARC,");
			sql.append(" PAR.NOMEPARC");
			sql.append(" FROM TPQPES PES");
			sql.append(" INNER JOIN TPQPLA PLA ON PES.NUPLA = PLA.NUPLA");
			// LEFT JOIN keeps plans that have no partner; for them CODPARC and NOMEPARC come back
			// null.
			sql.append(" LEFT JOIN TGFPAR PAR ON PLA.CODPARC = PAR.CODPARC");

			Collection<Object> params = new ArrayList();
			StringBuffer where = new StringBuffer();
			// A given nuPesq takes precedence: when it is set, every other filter, including
			// tipoFiltro, is ignored.
			if (nuPesq != null) {
				where.append(" WHERE PES.NUPESQ = ?");
				params.add(nuPesq);
			} else {
				if (nuPla != null) {
					where.append(where.length() > 0 ? " AND" : " WHERE");
					where.append(" PES.NUPLA = ?");
					params.add(nuPla);
				}
				// Each clause below starts with WHERE if it is the first one and AND otherwise.
				// With only a start date, plans whose period contains that date match; for
				// example, 10/03 matches a plan running 01/03 to 31/03. With only an end date, the
				// test is the same.
				if (dtInicialPla != null && dtFinalPla == null) {
					where.append(where.length() > 0 ? " AND" : " WHERE");
					where.append(" PLA.DTINICIO <= ? AND");
					where.append(" PLA.DTFIM >= ?");
					params.add(dtInicialPla);
					params.add(dtInicialPla);
				} else if (dtFinalPla != null && dtInicialPla == null) {
					where.append(where.length() > 0 ? " AND" : " WHERE");
					where.append(" PLA.DTFIM >= ? AND");
					where.append(" PLA.DTINICIO <= ?");
					params.add(dtFinalPla);
					params.add(dtFinalPla);
				} else if (dtInicialPla != null && dtFinalPla != null) {
					// Rejects the pair when TimeUtils reports a positive difference, which is
					// taken to mean the final date falls before the initial date.
					if (TimeUtils.getDifference(dtInicialPla, dtFinalPla, false) > 0) {
						throw new IllegalArgumentException(
								"A data final do planejamento não pode ser menor que a data inicial.");
					}
					where.append(where.length() > 0 ? " AND" : " WHERE");
					where.append(" ((PLA.DTINICIO <= ? AND PLA.DTFIM >= ?) OR");
					params.add(dtInicialPla);
					params.add(dtFinalPla);
					where.append(" (PLA.DTINICIO > ? AND PLA.DTINICIO <= ? AND PLA.DTFIM >= ?) OR");
					params.add(dtInicialPla);
					params.add(dtFinalPla);
					params.add(dtFinalPla);
					where.append(" (PLA.DTINICIO <= ? AND PLA.DTFIM >= ? AND PLA.DTFIM < ?) OR");
					params.add(dtInicialPla);
					params.add(dtInicialPla);
					params.add(dtFinalPla);
					where.append(" (PLA.DTINICIO > ? AND PLA.DTFIM < ?))");
					params.add(dtInicialPla);
					params.add(dtFinalPla);
				}
				if (nomePesq != null) {
					where.append(where.length() > 0 ? " AND" : " WHERE");
					where.append(" UPPER(PES.NOMEPESQ) LIKE ?");
					// Substring match ignoring case, so the name "ana" binds "%ANA%".
					params.add("%" + nomePesq.toUpperCase() + "%");
				}
				if (tipoPesq != null) {
					where.append(where.length() > 0 ? " AND" : " WHERE");
					where.append(" PES.TIPOPESQ = ?");
					params.add(tipoPesq);
				}
				if (codParc != null) {
					where.append(where.length() > 0 ? " AND" : " WHERE");
					where.append(" PLA.CODPARC = ?");
					params.add(codParc);
				}
				// "C" excludes surveys with pending grading and "P" keeps only those. A null or
				// other value adds no clause.
				if (TIPO_FILTRO_PESQUISA_CORRIGIDAS.equals(tipoFiltro)) {
					where.append(where.length() > 0 ? " AND" : " WHERE");
					where.append(" NOT EXISTS(");
					where.append("\t\t\t\tSELECT 1 ");
					where.append("\t\t\t\tFROM TPQRPE RPE");
					where.append("\t\t\t\tINNER JOIN TPQPER PER ON (RPE.CODPERG = PER.CODPERG)");
					where.append(
							"\t\t\t\tINNER JOIN TPQRES RES ON (RPE.CODPERG = RES.CODPERG AND RPE.CODRESP = RES.CODRESP)");
					where.append(
							"\t\t\t\tWHERE RPE.NOTA IS NULL AND PER.TIPO IN ('0','1') AND RES.NOTA IS NOT NULL AND RES.NOTA > 0 AND ");
					where.append("\t\t\t\t      RPE.NUPESQ = PES.NUPESQ)");
				} else if (TIPO_FILTRO_PESQUISA_PENDENTES.equals(tipoFiltro)) {
					where.append(where.length() > 0 ? " AND" : " WHERE");
					where.append(" EXISTS(");
					where.append("\t\t\t\tSELECT 1 ");
					where.append("\t\t\t\tFROM TPQRPE RPE");
					where.append("\t\t\t\tINNER JOIN TPQPER PER ON (RPE.CODPERG = PER.CODPERG)");
					where.append(
							"\t\t\t\tINNER JOIN TPQRES RES ON (RPE.CODPERG = RES.CODPERG AND RPE.CODRESP = RES.CODRESP)");
					where.append(
							"\t\t\t\tWHERE RPE.NOTA IS NULL AND PER.TIPO IN ('0','1') AND RES.NOTA IS NOT NULL AND RES.NOTA > 0 AND ");
					where.append("\t\t\t\t      RPE.NUPESQ = PES.NUPESQ)");
				}
			}
			sql.append(where);
			sql.append(" ORDER BY PES.DTAPLICACAO DESC , PES.NUPESQ DESC");
			// Each clause adds its parameters right after appending its text, so binding the list
			// in order matches the placeholders from left to right.
			PreparedStatement pst = jdbc.getPreparedStatement(sql.toString());
			int index = 1;
			for (Object param : params) {
				pst.setObject(index++, param);
			}
			ResultSet rs = pst.executeQuery();
			Element entidades = new Element("entidades");
			while (rs.next()) {
				Element entidade = new Element("entidade");
				// Columns are read by position 1 to 13, so the SELECT list above and these reads
				// must stay in the same order.
				XMLUtils.addContentElement(entidade, "CODIGO", rs.getBigDecimal(1));
				XMLUtils.addContentElement(entidade, "DESCRICAO", rs.getString(2));
				XMLUtils.addContentElement(entidade, "NOMEPESQUISADO", rs.getString(3));
				// DTAPLICACAO is sent as dd/MM/yyyy text. A new formatter is created for each row.
				SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
				XMLUtils.addContentElement(entidade, "DTAPLICACAO",
						dtf.format(new Date(rs.getTimestamp(4).getTime())));
				XMLUtils.addContentElement(entidade, "TIPOPESQUISADO", rs.getString(5));
				XMLUtils.addContentElement(entidade, "SITUACAO", rs.getString(6));
				XMLUtils.addContentElement(entidade, "NOTAPESQUISA", rs.getString(7));
				XMLUtils.addContentElement(entidade, "OBSERVACAO", rs.getString(8));
				XMLUtils.addContentElement(entidade, "HORAAPLICACAO", rs.getString(9));
				XMLUtils.addContentElement(entidade, "DESCRPESQUISADO", rs.getString(10));
				XMLUtils.addContentElement(entidade, "CODPESQUISADO", rs.getString(11));
				XMLUtils.addContentElement(entidade, "CODPARC", rs.getString(12));
				XMLUtils.addContentElement(entidade, "NOMEPARC", rs.getString(13));
				entidades.addContent(entidade);
			}
			ctx.getBodyElement().addContent(entidades);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Reads the "perfil" HTTP parameter as a ';'-separated list of profile codes. It lists plans
	 * active today whose questionnaire has a TPQPFI profile inside the range of any given code.
	 * Each range runs from the code to the end code that MGEUtils.getCodigoFinal derives with the
	 * "mge.mascara.perfil" mask.
	 */
	public void getPlanejamentoPorPerfil(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			String perfil = ctx.getHttpRequest().getParameter("perfil");
			// A missing or empty parameter is rejected. A non-numeric token makes the BigDecimal
			// constructor throw, and that exception is rethrown as a model exception.
			if (StringUtils.getEmptyAsNull(perfil) == null) {
				throw new IllegalArgumentException("Parâmetro não informado 'perfil'");
			}
			StringTokenizer token = new StringTokenizer(perfil, ";");
			// Keying by code drops duplicates, so "1;1;2" gives two ranges. The HashMap iteration
			// order is arbitrary, but each placeholder pair and its parameters are added in the
			// same loop pass, so they stay aligned.
			Map<BigDecimal, BigDecimal> perfis = new HashMap();
			while (token.hasMoreTokens()) {
				BigDecimal codPerfil = new BigDecimal(token.nextToken());
				perfis.put(codPerfil, MGEUtils.getCodigoFinal(codPerfil, "mge.mascara.perfil"));
			}
			Collection<Object> params = new ArrayList();
			// Today's date with the time cleared is the first parameter, matching the BETWEEN
			// placeholder that comes before the profile ranges.
			params.add(new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
			StringBuffer sqBuf = new StringBuffer();
			sqBuf.append(" SELECT ");
			sqBuf.append("\tPLA.NUPLA, PLA.DESCRICAO, PLA.DTINICIO, PLA.DTFIM ");
			sqBuf.append(" FROM ");
			sqBuf.append(" TPQPLA PLA ");
			sqBuf.append(" 	INNER JOIN TPQQUE QUE ON (PLA.CODQUEST = QUE.CODQUEST)");
			sqBuf.append(" WHERE ");
			sqBuf.append(" 	( ? BETWEEN PLA.DTINICIO AND PLA.DTFIM )");
			sqBuf.append(" 	AND ");
			sqBuf.append(" 	EXISTS(");
			sqBuf.append("    SELECT 1 ");
			sqBuf.append("    FROM ");
			sqBuf.append("    TPQPFI PFI ");
			sqBuf.append("    WHERE ");
			sqBuf.append("    	PFI.CODQUEST = QUE.CODQUEST AND (");
			// For example, "10;20" produces two ranges joined by OR and adds four parameters after
			// the date, five in all.
			for (Iterator ite = perfis.entrySet().iterator(); ite.hasNext();) {
				Map.Entry entry = (Map.Entry) ite.next();
				BigDecimal codPerfil = (BigDecimal) entry.getKey();
				BigDecimal codPerfilFinal = (BigDecimal) entry.getValue();
				sqBuf.append(" (PFI.CODPERFIL >= ? AND PFI.CODPERFIL <= ?) ");
				if (ite.hasNext()) {
					sqBuf.append(" OR ");
				}
				params.add(codPerfil);
				params.add(codPerfilFinal);
			}
			sqBuf.append(" )) ");

			PreparedStatement prepared = jdbc.getPreparedStatement(sqBuf.toString());
			int indexParam = 1;
			for (Object param : params) {
				prepared.setObject(indexParam++, param);
			}
			ResultSet rs = prepared.executeQuery();
			Element planejamentos = new Element("planejamentos");
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			while (rs.next()) {
				Element planejamento = new Element("planejamento");
				// CODIGO, DESCRICAO and the dd/MM/yyyy dates are sent as attributes of each
				// <planejamento>, not as child elements.
				planejamento.setAttribute("CODIGO", rs.getBigDecimal(1).toString());
				planejamento.setAttribute("DESCRICAO", rs.getString(2));
				planejamento.setAttribute("DTINICIO", df.format(rs.getDate(3)));
				planejamento.setAttribute("DTFIM", df.format(rs.getDate(4)));
				planejamentos.addContent(planejamento);
			}
			ctx.getBodyElement().addContent(planejamentos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Saves the answers of each <questionario> through
	 * PreenchimentoQuestionarioHelpper.saveRespostasQuestionario, in document order.
	 */
	public void salvarRespostasQuestionario(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			setupContext(ctx);
			Element questionariosEl = XMLUtils.getRequiredChild(ctx.getRequestBody(), "questionarios");
			for (Iterator iteQuest = questionariosEl.getChildren("questionario").iterator(); iteQuest.hasNext();) {
				Element questionario = (Element) iteQuest.next();
				PreenchimentoQuestionarioHelpper.saveRespostasQuestionario(questionario, dwfEntityFacade);
			}
		} catch (Exception e) {
			// Marking the container transaction rollback-only means questionnaires saved earlier
			// in the same request are not committed when a later one fails.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Container callback; the context kept here is what the catch blocks use to mark rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Links each <pergunta> under <listaPerguntas> to the required questionnaire codQuest, one
	 * PerguntaQuestionario row per element. An element without codPerg first creates its question
	 * through criarPergunta. Here apelido and peso are read from each pergunta element itself.
	 */
	public void vincularListaPerguntas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			setupContext(ctx);
			Element listaPerguntasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "listaPerguntas");

			BigDecimal codQuestionario = XMLUtils.getRequiredAttributeAsBigDecimal(listaPerguntasElem, "codQuest");

			Collection perguntaElementCol = listaPerguntasElem.getChildren("pergunta");
			for (Iterator ite = perguntaElementCol.iterator(); ite.hasNext();) {
				Element perguntaElement = (Element) ite.next();
				BigDecimal codPerg = XMLUtils.getAttributeAsBigDecimal(perguntaElement, "codPerg");
				if (codPerg == null) {
					codPerg = criarPergunta(perguntaElement, dwfEntityFacade);
				}
				DynamicVO perguntaQuestionarioVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("PerguntaQuestionario");
				perguntaQuestionarioVO.setProperty("CODQUEST", codQuestionario);
				perguntaQuestionarioVO.setProperty("CODPERG", codPerg);
				perguntaQuestionarioVO.setProperty("APELIDO", XMLUtils.getAttributeAsString(perguntaElement, "apelido"));
				perguntaQuestionarioVO.setProperty("PESO", XMLUtils.getAttributeAsBigDecimal(perguntaElement, "peso"));
				dwfEntityFacade.createEntity("PerguntaQuestionario", perguntaQuestionarioVO);
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Links a single question to a questionnaire, creating the question first when codPerg is
	 * absent. Unlike vincularListaPerguntas, codQuest is optional here, and apelido and peso are
	 * read from the outer questionarioPergunta element rather than from pergunta.
	 */
	public void vincularPergunta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			setupContext(ctx);
			Element questionarioPerguntaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "questionarioPergunta");
			Element perguntaElement = XMLUtils.getRequiredChild(questionarioPerguntaElem, "pergunta");
			BigDecimal codQuestionario = XMLUtils.getAttributeAsBigDecimal(questionarioPerguntaElem, "codQuest");
			BigDecimal codPerg = XMLUtils.getAttributeAsBigDecimal(perguntaElement, "codPerg");
			if (codPerg == null) {
				codPerg = criarPergunta(perguntaElement, dwfEntityFacade);
			}
			DynamicVO perguntaQuestionarioVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("PerguntaQuestionario");
			perguntaQuestionarioVO.setProperty("CODQUEST", codQuestionario);
			perguntaQuestionarioVO.setProperty("CODPERG", codPerg);
			perguntaQuestionarioVO.setProperty("APELIDO",
					XMLUtils.getAttributeAsString(questionarioPerguntaElem, "apelido"));
			perguntaQuestionarioVO.setProperty("PESO",
					XMLUtils.getAttributeAsBigDecimal(questionarioPerguntaElem, "peso"));
			dwfEntityFacade.createEntity("PerguntaQuestionario", perguntaQuestionarioVO);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates a question from XML and returns its generated CODPERG. perguntaTabular="S" takes the
	 * tabular path. Otherwise it creates the question from attributes and the required descricao
	 * and instrucao children. It then adds each option in the required <respostas>, and last the
	 * optional relations in which the new question is the dependent one.
	 */
	private BigDecimal criarPergunta(Element perguntaElement, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal codPerg;
		if ("S".equals(XMLUtils.getAttributeAsString(perguntaElement, "perguntaTabular"))) {
			codPerg = criarPerguntaTabular(perguntaElement, dwfEntityFacade);
		} else {
			DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Pergunta");
			perguntaVO.setProperty("DESCRPERG", XMLUtils.getRequiredChild(perguntaElement, "descricao").getText());
			perguntaVO.setProperty("INSTRUCAOAPLICADOR",
					XMLUtils.getRequiredChild(perguntaElement, "instrucao").getText());
			perguntaVO.setProperty("CODGRUPOPERG", XMLUtils.getAttributeAsBigDecimal(perguntaElement, "grupo"));
			perguntaVO.setProperty("QTDMAXLINHAS", XMLUtils.getAttributeAsBigDecimal(perguntaElement, "qtdMaxLinhas"));
			perguntaVO.setProperty("TIPO", XMLUtils.getAttributeAsString(perguntaElement, "tipo"));
			perguntaVO.setProperty("QTDMAXESCOLHAS",
					XMLUtils.getAttributeAsBigDecimal(perguntaElement, "qtdMaxEscolhas"));
			perguntaVO.setProperty("NROTENTATIVAS", XMLUtils.getAttributeAsBigDecimal(perguntaElement, "numTentativas"));
			perguntaVO.setProperty("PERMITEANEXO", XMLUtils.getAttributeAsString(perguntaElement, "permiteAnexo"));
			perguntaVO.setProperty("TEMPOPARARESPOSTA",
					XMLUtils.getAttributeAsBigDecimal(perguntaElement, "tempoResposta"));
			perguntaVO.setProperty("ACEITAOBSERVACAO",
					XMLUtils.getAttributeAsString(perguntaElement, "aceitaObservacao"));
			// The key is read back from the created entity's VO because it only exists after
			// creation. The answers and relations below need it.
			perguntaVO = (DynamicVO) dwfEntityFacade.createEntity("Pergunta", perguntaVO).getValueObject();
			codPerg = (BigDecimal) perguntaVO.getProperty("CODPERG");
			// The DAO is fetched once and reused by every criarResposta call to convert the
			// element text into typed field values.
			EntityDAO entityDAO = dwfEntityFacade.getDAOInstance("RespostaPergunta");
			for (Iterator ite = XMLUtils.getRequiredChild(perguntaElement, "respostas").getChildren("resposta")
					.iterator(); ite.hasNext();) {
				criarResposta(codPerg, (Element) ite.next(), entityDAO, dwfEntityFacade);
			}
			Element perguntasRelacionadasElem = perguntaElement.getChild("perguntasRelacionadas");
			if (perguntasRelacionadasElem != null) {
				for (Iterator ite = perguntasRelacionadasElem.getChildren("relacaoPergunta").iterator(); ite
						.hasNext();) {
					Element relacaoElem = (Element) ite.next();
					BigDecimal codRespMestre = XMLUtils.getAttributeAsBigDecimal(relacaoElem, "codRespMestre");
					BigDecimal codPergMestre = XMLUtils.getAttributeAsBigDecimal(relacaoElem, "codPergMestre");
					// The new question is stored as the dependent one (CODPERGDEP), while the
					// master question and the master answer come from the XML.
					relacionarPerguntas(codPergMestre, codPerg, codRespMestre, dwfEntityFacade);
				}
			}
		}
		return codPerg;
	}

	/**
	 * Creates a table-style question: one parent Pergunta, one answer option on that parent per
	 * <resposta> text, and one child Pergunta per <topico> text, pointing back through CODPERGTAB.
	 * Unlike the plain path, aceitaObservacao is read as a boolean and stored as "S"/"N", and no
	 * instruction or relations are set.
	 */
	private BigDecimal criarPerguntaTabular(Element perguntaElement, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Pergunta");
		perguntaVO.setProperty("DESCRPERG", XMLUtils.getRequiredChild(perguntaElement, "descricao").getText());
		perguntaVO.setProperty("CODGRUPOPERG", XMLUtils.getAttributeAsBigDecimal(perguntaElement, "grupo"));
		perguntaVO.setProperty("TIPO", XMLUtils.getAttributeAsString(perguntaElement, "tipo"));
		perguntaVO.setProperty("QTDMAXESCOLHAS", XMLUtils.getAttributeAsBigDecimal(perguntaElement, "qtdMaxEscolhas"));
		perguntaVO.setProperty("ACEITAOBSERVACAO",
				XMLUtils.getAttributeAsBoolean(perguntaElement, "aceitaObservacao") ? "S" : "N");

		perguntaVO = (DynamicVO) dwfEntityFacade.createEntity("Pergunta", perguntaVO).getValueObject();
		BigDecimal codPergTab = (BigDecimal) perguntaVO.getProperty("CODPERG");
		List<Element> respostas = XMLUtils.getRequiredChild(perguntaElement, "respostas").getChildren("resposta");
		for (Element resposta : respostas) {
			DynamicVO respostaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RespostaPergunta");
			respostaVO.setProperty("DESCRRESP", resposta.getText());
			criarResposta(codPergTab, respostaVO, dwfEntityFacade);
		}
		List<Element> topicos = XMLUtils.getRequiredChild(perguntaElement, "topicos").getChildren("topico");
		for (Element topico : topicos) {
			criarPerguntaTopico(codPergTab, topico.getText(), dwfEntityFacade);
		}
		return codPergTab;
	}

	/**
	 * Only the description and the parent link are set. All other fields keep the defaults from
	 * the default value object. Returns the child's generated CODPERG.
	 */
	private BigDecimal criarPerguntaTopico(BigDecimal codPergTab, String descrPerg, EntityFacade dwfEntityFacade)
			throws Exception {
		DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Pergunta");
		perguntaVO.setProperty("DESCRPERG", descrPerg);
		perguntaVO.setProperty("CODPERGTAB", codPergTab);
		perguntaVO = (DynamicVO) dwfEntityFacade.createEntity("Pergunta", perguntaVO).getValueObject();
		return (BigDecimal) perguntaVO.getProperty("CODPERG");
	}

	/**
	 * Final step shared by both answer paths: sets the owning question, creates the
	 * RespostaPergunta and returns the CODRESP read back from the created entity.
	 */
	private BigDecimal criarResposta(BigDecimal codPerg, EntityVO respEntityVO, EntityFacade dwfEntityFacade)
			throws Exception {
		DynamicVO respostaVO = (DynamicVO) respEntityVO;
		respostaVO.setProperty("CODPERG", codPerg);
		respostaVO = (DynamicVO) dwfEntityFacade.createEntity("RespostaPergunta", respEntityVO).getValueObject();
		return (BigDecimal) respostaVO.getProperty("CODRESP");
	}

	/**
	 * Builds an answer from the child elements of <resposta>: each child's tag is the field name,
	 * and its text is converted by the DAO to that field's type. For example,
	 * <DESCRRESP>Sim</DESCRRESP> sets DESCRRESP.
	 */
	private BigDecimal criarResposta(BigDecimal codPerg, Element respostaElem, EntityDAO entityDAO,
			EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO respostaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RespostaPergunta");
		for (Iterator ite = respostaElem.getChildren().iterator(); ite.hasNext();) {
			Element campoElem = (Element) ite.next();
			Object value = null;
			String fieldName = campoElem.getName();
			// A CODRESP sent by the client is ignored, so the key is always left to creation.
			if ("CODRESP".equals(fieldName)) {
				continue;
			}
			// For ANEXO, the text is the name of a ServiceContext attribute holding the upload. A
			// DiskFileItem is replaced by its bytes, any other value is stored as found, and a
			// missing attribute stores null.
			if ("ANEXO".equals(fieldName)) {
				String anexoSessionKey = campoElem.getText();
				if (anexoSessionKey != null) {
					value = ServiceContext.getCurrent().getAttribute(anexoSessionKey);
					if (value instanceof DiskFileItem) {
						value = ((DiskFileItem) value).get();
					}
				}
			} else {
				value = entityDAO.getFieldTypedValue(campoElem.getText(), fieldName);
			}
			respostaVO.setProperty(fieldName, value);
		}
		return criarResposta(codPerg, respostaVO, dwfEntityFacade);
	}

	/**
	 * Records that question codPergDep depends on question codPergMestre when that question is
	 * answered with codRespMestre.
	 */
	private void relacionarPerguntas(BigDecimal codPergMestre, BigDecimal codPergDep, BigDecimal codRespMestre,
			EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO relacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RelacaoPergunta");
		relacaoVO.setProperty("CODPERGMESTRE", codPergMestre);
		relacaoVO.setProperty("CODPERGDEP", codPergDep);
		relacaoVO.setProperty("CODRESPMESTRE", codRespMestre);
		dwfEntityFacade.createEntity("RelacaoPergunta", relacaoVO);
	}

	/**
	 * Returns true only when a TPQENV row matches all five values and the first such row has
	 * RESPONDIDO "S". No row means false. A null argument never matches the "= ?" tests, so it
	 * also yields false. The method uses its own JDBC session, closed in finally.
	 */
	private boolean respondidoPorInstancia(BigDecimal nuPla, BigDecimal nuInstancia, BigDecimal chave,
			BigDecimal chave2, BigDecimal sequencia) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT RESPONDIDO");
			sql.appendSql(" FROM TPQENV");
			sql.appendSql(" WHERE NUPLA = ? AND");
			sql.appendSql("       NUINSTANCIA = ? AND");
			sql.appendSql("       CHAVE = ? AND");
			sql.appendSql("       CHAVE2 = ? AND");
			sql.appendSql("       SEQUENCIA = ?");
			sql.addParameter(nuPla);
			sql.addParameter(nuInstancia);
			sql.addParameter(chave);
			sql.addParameter(chave2);
			sql.addParameter(sequencia);
			ResultSet rset = sql.executeQuery();
			if (rset.next() && "S".equals(rset.getString(1))) {
				return true;
			}
			return false;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		// Satisfies the compiler's need for a return after the catch block.
		return false;
	}

	/**
	 * Loads the Usuario row of the authenticated user. It puts the user ID, the user's company,
	 * the current timestamp, today's date, the user VO, the authentication info and the model
	 * session into JapeSessionContext under fixed keys. The write methods call it right after
	 * opening their JapeSession and before creating any entity.
	 */
	private void setupContext(ServiceContext ctx) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
		UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() }))
						.wrapInterface(UsuarioVO.class);
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession",
				ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
	}
}
