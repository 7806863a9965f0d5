package br.com.meldaria.pesq.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session-bean wrapper of AvaliacaoDesempenhoSPBean. It supplies the lifecycle callbacks that the bean leaves out, and hands
 * the session context to the bean.
 */
public class AvaliacaoDesempenhoSPSession extends AvaliacaoDesempenhoSPBean implements SessionBean {
    public void ejbCreate() throws CreateException {
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    /**
     * Does nothing and does not call the superclass.
     */
    public void unsetSessionContext() {}

    public void ejbRemove() throws EJBException, RemoteException {
    }
}
