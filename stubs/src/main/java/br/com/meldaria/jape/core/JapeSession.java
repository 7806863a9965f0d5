// Stand-in for the platform class br.com.meldaria.jape.core.JapeSession: a session handle per service call,
// and blocks run in a transaction of their own.
package br.com.meldaria.jape.core;

import javax.naming.InitialContext;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class JapeSession {

	public static SessionHandle open() {
		return new SessionHandle();
	}

	/** Closing a null handle does nothing. */
	public static void close(SessionHandle hnd) {
	}

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public static class SessionHandle {

		/**
		 * Connections taken inside one container transaction are the same connection already, so there
		 * is nothing to switch on.
		 */
		public void setReuseJDBCConnection(boolean reuse) {
		}

		/**
		 * Runs the block in a new transaction of its own, with the caller's suspended: commits it, or
		 * rolls it back and rethrows.
		 */
		public void execWithTX(TXBlock block) throws Exception {
			TransactionManager tm = (TransactionManager) new InitialContext().lookup("java:comp/TransactionManager");
			Transaction suspended = tm.suspend();
			try {
				tm.begin();
				try {
					block.doWithTx();
				} catch (Throwable e) {
					tm.rollback();
					throw e;
				}
				tm.commit();
			} finally {
				if (suspended != null) {
					tm.resume(suspended);
				}
			}
		}
	}
}
