/*
 * Home interface through which clients look up the AvaliacaoDesempenhoSP remote service and create
 * instances of it.
 */
package br.com.meldaria.pesq.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AvaliacaoDesempenhoSPHome extends EJBHome {

    /**
     * COMP_NAME is the component-environment reference name; JNDI_NAME is the global name the bean
     * is bound under.
     */
    String COMP_NAME = "java:comp/env/ejb/AvaliacaoDesempenhoSP";
    String JNDI_NAME = "mge/pesq/ejb/session/AvaliacaoDesempenhoSP";
	
    public AvaliacaoDesempenhoSP create()
         throws CreateException, RemoteException;
}
