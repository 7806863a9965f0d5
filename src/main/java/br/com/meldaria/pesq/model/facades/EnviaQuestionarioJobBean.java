/*
 * Sends survey questionnaires on a schedule, in two passes. onSchedule first loads and sends every
 * first-time send, then calls executaAgendamentoAutomatico, which finds unanswered sends that are
 * due for a resend and sends those. Each pass reads its work list in one short session and closes
 * it. It then opens a separate session and transaction for each item, so one failing item neither
 * blocks nor undoes the others.
 */
package br.com.meldaria.pesq.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EnvioQuestionarioUtil;

import com.meldaria.util.TimeUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class EnviaQuestionarioJobBean implements SessionBean {

	/**
	 * Set at the start of onSchedule and passed on to executaAgendamentoAutomatico, so it only
	 * holds a facade after onSchedule has assigned it.
	 */
	private EntityFacade dwfEntityFacade;
	private SessionContext ctx;

	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		Collection toSend = null;
		try {
			try {
				hnd = JapeSession.open();
				dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// Buscando todos os envios pendentes
				StringBuffer whereBuf = new StringBuffer(512);
				// A QTDENVIO of 0 or null marks a row never sent; rows already sent once are left
				// to the resend pass.
				whereBuf.append(" ( this.QTDENVIO = 0 OR this.QTDENVIO IS NULL ) AND");
				whereBuf.append(" ( this.EMAIL IS NOT NULL ) AND");
				// só os questionários de planejamentos com status 'C'
				whereBuf.append(" ( EXISTS (SELECT 1 FROM TPQPLA PLA WHERE PLA.STATUS='C' AND this.NUPLA = PLA.NUPLA ))");

				FinderWrapper finderNaoEnviados = new FinderWrapper("EnvioQuestionario", whereBuf.toString());
				toSend = dwfEntityFacade.findByDynamicFinderAsVO(finderNaoEnviados);
			} finally {
				// The lookup session is closed before sending, so the loop below works on the
				// loaded VOs and each send gets a fresh session.
				JapeSession.close(hnd);
				hnd = null;
			}

			Iterator ite = toSend.iterator();
			while (ite.hasNext()) {
				// Each item runs in its own session and transaction; an exception from one item is
				// swallowed so the remaining items still go out.
				try {
					hnd = JapeSession.open();
					final DynamicVO itemVO = (DynamicVO) ite.next();
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							EnvioQuestionarioUtil.enviaQuestionario(itemVO);
						}
					});
				} catch (Exception ignored) {
					// se der erro, ok, entra o próximo
				} finally {
					JapeSession.close(hnd);
					hnd = null;
				}
			}
			// Runs only after the first-time pass; if the lookup above throws, the resend pass is
			// skipped and the error goes to MGEModelException.throwMe.
			this.executaAgendamentoAutomatico(dwfEntityFacade);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Reenvia os questionários não respondidos cujo intervalo de reenvio do
	 * planejamento já passou e que ainda não atingiram o máximo de envios.
	 */
	private void executaAgendamentoAutomatico(EntityFacade dwfFacade) throws Exception {
		JapeSession.SessionHandle hnd = null;
		Collection toSend = new ArrayList();
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("        ENV.NUPLA, ");
			query.appendSql("        ENV.NUINSTANCIA, ");
			query.appendSql("        ENV.CHAVE, ");
			query.appendSql("        ENV.CHAVE2, ");
			query.appendSql("        ENV.SEQUENCIA ");
			query.appendSql("  FROM ");
			query.appendSql("        TPQPLA PLA ");
			query.appendSql("        INNER JOIN TPQENV ENV ON ENV.NUPLA = PLA.NUPLA ");
			query.appendSql("  WHERE ");
			// A send qualifies only when its planning is in status 'C' and has a positive interval
			// and a positive maximum, TODAY lies between DTINICIO and DTFIM inclusive, and the row
			// has an e-mail and is unanswered. It must also have been sent fewer than MAXENVIO
			// times, with its last send plus the interval on or before TODAY. Example: with
			// MAXENVIO 3, QTDENVIO 3 excludes the row, while QTDENVIO 2 keeps it once the interval
			// has passed.
			query.appendSql("        PLA.STATUS = 'C' AND ");
			query.appendSql("        PLA.INTERVALOENVIO > 0 AND ");
			query.appendSql("        PLA.MAXENVIO > 0 AND ");
			query.appendSql("        PLA.DTINICIO <= :TODAY AND ");
			query.appendSql("        PLA.DTFIM >= :TODAY AND  ");
			query.appendSql("        ENV.EMAIL IS NOT NULL AND ");
			query.appendSql("        ENV.RESPONDIDO = 'N' AND ");
			query.appendSql("        ENV.QTDENVIO < PLA.MAXENVIO AND ");
			query.appendSql("        onlydate(ENV.DHULTENVIO + PLA.INTERVALOENVIO) <= :TODAY ");
			// TODAY is computed once, so the date window and the elapsed-interval check all
			// compare against the same value.
			query.setNamedParameter("TODAY", new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
			ResultSet rs = query.executeQuery();

			while (rs.next()) {
				// Only the five key columns are kept; each row is reloaded by this key later,
				// inside its own transaction, after the query session is closed.
				Object[] pk = new Object[] { rs.getBigDecimal("NUPLA"), rs.getBigDecimal("NUINSTANCIA"), rs.getBigDecimal("CHAVE"),
						rs.getBigDecimal("CHAVE2"), rs.getBigDecimal("SEQUENCIA") };
				toSend.add(pk);
			}
		} finally {
			// The JDBC session is closed before the Jape session, and both are closed even if the
			// query fails.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			hnd = null;
		}

		Iterator ite = toSend.iterator();
		while (ite.hasNext()) {
			final Object[] pk = (Object[]) ite.next();
			// As in onSchedule, a failing resend is skipped and the loop moves on to the next key.
			try {
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						EnvioQuestionarioUtil.enviaQuestionario(dwfFacade.findEntityByPrimaryKey("EnvioQuestionario", pk));
					}
				});
			} catch (Exception ignored) {
				// se der erro, ok, entra o próximo
			} finally {
				JapeSession.close(hnd);
				hnd = null;
			}
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

}
