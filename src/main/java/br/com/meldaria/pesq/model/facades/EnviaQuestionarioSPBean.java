/*
 * Service operations that manage the questionnaire sends of one planning. buscaEnviosQuestionario
 * lists a planning's sends as XML, with a flag telling whether each may be resent.
 * incluirListaEmails turns a list of addresses into new send rows, reenviarQuestionarios sends
 * selected rows again, and removerListaSelecionados deletes selected rows. Each reads its
 * parameters from the request body of the ServiceContext, works inside its own Jape session and
 * writes any result into the response body.
 */
package br.com.meldaria.pesq.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EnvioQuestionarioException;
import br.com.meldaria.modelcore.util.EnvioQuestionarioUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public abstract class EnviaQuestionarioSPBean implements SessionBean {

	/**
	 * Supplied by the container; incluirListaEmails and removerListaSelecionados call
	 * setRollbackOnly on it when they fail.
	 */
	private SessionContext context;

	@SuppressWarnings("unchecked")
	public void buscaEnviosQuestionario(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// Both filtro and its numeroPlanejamento child are required; the optional status child
			// is read further down.
			Element filtro = XMLUtils.getRequiredChild(ctx.getRequestBody(), "filtro");
			Element elemNuPlan = XMLUtils.getRequiredChild(filtro, "numeroPlanejamento");

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("   ENV.NUINSTANCIA,");
			sql.appendSql("   INS.DESCRINSTANCIA,");
			sql.appendSql("   ENV.CHAVE, ");
			sql.appendSql("\t  ENV.CHAVE2,");
			sql.appendSql("   ENV.SEQUENCIA,");
			sql.appendSql("   ENV.QTDENVIO, ");
			sql.appendSql("   ENV.DHULTENVIO,");
			sql.appendSql("   ENV.EMAIL,");
			sql.appendSql("   ENV.RESPONDIDO,");
			// PODE_REENVIAR is 'S' only for an unanswered row that meets one of two conditions.
			// Its e-mail queue entry (TMDFMG matched by CODFILA, TIPOENVIO 'E') has a status
			// containing SUCESSO in any letter case or has used up its maximum attempts, or it has
			// no queue code and was sent at least once. Answered rows, and rows whose queue entry
			// is still in progress, get 'N'.
			sql.appendSql("\t  CASE ");
			sql.appendSql("\t\tWHEN ENV.RESPONDIDO = 'N'    AND");
			sql.appendSql("\t\t\t (EXISTS ( SELECT 1");
			sql.appendSql("\t\t\t\t\t  FROM TMDFMG FMG");
			sql.appendSql("\t\t\t\t\t  WHERE FMG.CODFILA = ENV.CODFILA AND");
			sql.appendSql("\t\t\t\t\t\t\tFMG.TIPOENVIO = 'E'       AND");
			sql.appendSql("\t\t\t\t\t\t    ( UPPER(FMG.STATUS) LIKE '%SUCESSO%' OR");
			sql.appendSql("\t\t\t\t\t\t      FMG.TENTENVIO >= FMG.MAXTENTENVIO)) OR");
			sql.appendSql("\t\t\t ( ENV.CODFILA IS NULL AND ENV.QTDENVIO > 0 ))");
			sql.appendSql("\t\tTHEN 'S'");
			sql.appendSql("\t\tELSE 'N'");
			sql.appendSql("\t  END AS PODE_REENVIAR");
			sql.appendSql(" FROM TPQENV ENV");
			sql.appendSql(" INNER JOIN TDDINS INS ON (ENV.NUINSTANCIA = INS.NUINSTANCIA)");
			sql.appendSql(" INNER JOIN TPQPLA PLA ON (ENV.NUPLA = PLA.NUPLA)");
			sql.appendSql(" WHERE ENV.NUPLA = :nuPlan");

			String status = XMLUtils.getContentChildAsString(filtro, "status");
			// Only 'S' or 'N' narrows the list by RESPONDIDO; any other value, or a missing
			// status, lists every send of the planning.
			if ("S".equals(status) || "N".equals(status)) {
				sql.appendSql(" AND ENV.RESPONDIDO = :status");
				sql.setNamedParameter("status", status);
			}

			sql.appendSql(" ORDER BY ENV.NUINSTANCIA");

			BigDecimal nuPlanejamento = XMLUtils.getRequiredContentAsBigDecimal(elemNuPlan);
			sql.setNamedParameter("nuPlan", nuPlanejamento);

			ResultSet rset = sql.executeQuery();
			Element listaEnvios = new Element("listaEnvios");
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			while (rset.next()) {
				Element envioQuestionario = new Element("envioquestionario");
				// Columns are read by position, following the SELECT order 1 to 10, so adding or
				// moving a selected column means renumbering these reads.
				BigDecimal nuInst = rset.getBigDecimal(1);
				BigDecimal chave = rset.getBigDecimal(3);
				BigDecimal chave2 = rset.getBigDecimal(4);

				XMLUtils.setAttibuteValue(envioQuestionario, "NUINSTANCIA", nuInst);
				XMLUtils.setAttibuteValue(envioQuestionario, "DESCRINSTANCIA", rset.getString(2));
				XMLUtils.setAttibuteValue(envioQuestionario, "CHAVE", chave);
				XMLUtils.setAttibuteValue(envioQuestionario, "CHAVE2", chave2);
				// APRESENTACAO is derived from the instance and both keys through ControleUtils
				// rather than read from a selected column.
				XMLUtils.setAttibuteValue(envioQuestionario, "APRESENTACAO",ControleUtils.getValorCampoDescricao(nuInst, chave, chave2));
				XMLUtils.setAttibuteValue(envioQuestionario, "SEQUENCIA", rset.getBigDecimal(5));
				XMLUtils.setAttibuteValue(envioQuestionario, "QTDENVIO", rset.getBigDecimal(6));
				// A null last-send time, as on a row never sent, is written as null; otherwise it
				// is formatted with the day/month/year hour:minute:second pattern above.
				XMLUtils.setAttibuteValue(envioQuestionario, "DHULTENVIO", rset.getTimestamp(7) != null ? dateFormat.format(rset.getTimestamp(7))
						: null);
				XMLUtils.setAttibuteValue(envioQuestionario, "EMAIL", rset.getString(8));
				XMLUtils.setAttibuteValue(envioQuestionario, "RESPONDIDO", rset.getString(9));
				XMLUtils.setAttibuteValue(envioQuestionario, "PODE_REENVIAR", rset.getString(10));

				listaEnvios.addContent(envioQuestionario);
			}
			// The whole list is appended to the response body as one element, even when no row
			// matched.
			ctx.getBodyElement().addContent(listaEnvios);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void incluirListaEmails(ServiceContext ctx) throws MGEModelException {
		// Delimitadores aceitos entre os e-mails da lista
		final String EMAIL_DELIMITERS = " \"\n,;";
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuPlanejamento = XMLUtils.getRequiredContentChildAsBigDecimal(params, "numeroPlanejamento");
			BigDecimal nuInstancia = XMLUtils.getRequiredContentChildAsBigDecimal(params, "numeroInstancia");
			BigDecimal chave = XMLUtils.getRequiredContentChildAsBigDecimal(params, "chave");
			BigDecimal chave2 = XMLUtils.getRequiredContentChildAsBigDecimal(params, "chave2");
			String streamListaEmails = XMLUtils.getRequiredChild(params, "listaEmails").getText();

			// StringTokenizer treats each of space, double quote, newline, comma and semicolon as
			// a separator and skips runs of them, so the text a, b;;\nc yields the three tokens a,
			// b and c. A tab or carriage return is not a separator and stays inside a token.
			StringTokenizer tokenizer = new StringTokenizer(streamListaEmails, EMAIL_DELIMITERS);
			while (tokenizer.hasMoreTokens()) {
				String email = tokenizer.nextToken();
				// Every address gets a new row with the same planning, instance and key values;
				// SEQUENCIA is not set here.
				DynamicVO envioQuestVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EnvioQuestionario");
				envioQuestVO.setProperty("NUPLA", nuPlanejamento);
				envioQuestVO.setProperty("NUINSTANCIA", nuInstancia);
				envioQuestVO.setProperty("CHAVE", chave);
				envioQuestVO.setProperty("CHAVE2", chave2);
				envioQuestVO.setProperty("EMAIL", email);

				// A failure whose cause chain holds an EnvioQuestionarioException only skips that
				// address. Any other CreateException is rethrown, and the outer catch then marks
				// the transaction rollback-only.
				try {
					dwfFacade.createEntity("EnvioQuestionario", envioQuestVO);
				} catch (CreateException e) {
					// falhas causadas por EnvioQuestionarioException são ignoradas
					boolean ignore = false; // procura a exceção na cadeia de causas
					for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
						if (cause instanceof EnvioQuestionarioException) {
							ignore = true;
							break;
						}
					}
					if (!ignore)
						throw e;
				}
			}

		} catch (Exception e) {
			// Any failure here, including a missing required parameter, marks the container
			// transaction rollback-only before the error goes to MGEModelException.throwMe.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unchecked")
	public void reenviarQuestionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element enviosQuestionarioElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "enviosquestionario");
			// Every envioquestionario child must carry all five key attributes; a missing one
			// throws and stops the items that follow.
			List<Element> envquestCol = enviosQuestionarioElement.getChildren("envioquestionario");
			for (Iterator<Element> ite = envquestCol.iterator(); ite.hasNext();) {
				Element envquestElement = ite.next();
				BigDecimal nuPla = XMLUtils.getRequiredAttributeAsBigDecimal(envquestElement, "NUPLA");
				BigDecimal nuInstancia = XMLUtils.getRequiredAttributeAsBigDecimal(envquestElement, "NUINSTANCIA");
				BigDecimal chave = XMLUtils.getRequiredAttributeAsBigDecimal(envquestElement, "CHAVE");
				BigDecimal chave2 = XMLUtils.getRequiredAttributeAsBigDecimal(envquestElement, "CHAVE2");
				BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(envquestElement, "SEQUENCIA");
				EntityPrimaryKey envQuestPk = new EntityPrimaryKey(new Object[] { nuPla, nuInstancia, chave, chave2, sequencia });
				// The row is loaded before the transaction block and captured by it, and the block
				// only sends it.
				final DynamicVO envQuestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnvioQuestionario", envQuestPk);
				// Each item gets its own transaction; unlike the scheduled job, an exception here
				// ends the loop, so later items are not sent.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						JapeSession.SessionHandle hnd = null;
						JdbcWrapper jdbc = null;
						try {
							// Inside the transaction a nested session is opened with JDBC
							// connection reuse enabled, and a JDBC session is held open for the
							// send; finally closes both whether or not the send succeeds.
							hnd = JapeSession.open();
							hnd.setReuseJDBCConnection(true);
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							jdbc.openSession();
							EnvioQuestionarioUtil.enviaQuestionario(envQuestVO);
						} finally {
							JdbcWrapper.closeSession(jdbc);
							JapeSession.close(hnd);
						}
					}
				});
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	@SuppressWarnings("unchecked")
	public void removerListaSelecionados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Every child of listaParaRemover is treated as a row to remove, whatever its element
			// name.
			Collection<Element> listaStatusEnvio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "listaParaRemover").getChildren();

			for (Element statusEnvio : listaStatusEnvio) {
				BigDecimal nuPlanejamento = XMLUtils.getAttributeAsBigDecimal(statusEnvio, "NUPLA");
				BigDecimal nuInstancia = XMLUtils.getAttributeAsBigDecimal(statusEnvio, "NUINSTANCIA");
				BigDecimal chave = XMLUtils.getAttributeAsBigDecimal(statusEnvio, "CHAVE");
				BigDecimal chave2 = XMLUtils.getAttributeAsBigDecimal(statusEnvio, "CHAVE2");
				BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(statusEnvio, "SEQUENCIA");

				// A FinderException means the row is already gone, so removing the same selection
				// twice still succeeds. Any other error marks the transaction rollback-only.
				try {
					dwfFacade.removeEntity("EnvioQuestionario", new Object[] { nuPlanejamento, nuInstancia, chave, chave2, sequencia });
				} catch (FinderException ignored) {
					// item não encontrado = já removido
				}
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

}
