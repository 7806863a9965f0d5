/*
 * Exposes QuestionarioSPBean as an EJB session bean. Each lifecycle callback forwards straight to
 * the inherited implementation, except unsetSessionContext, which does nothing.
 */
package br.com.meldaria.pesq.model.facades;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class QuestionarioSPSession extends QuestionarioSPBean implements SessionBean {
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    /**
     * Does not call into the superclass, unlike the other callbacks here.
     */
    public void unsetSessionContext() {}

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }
}
