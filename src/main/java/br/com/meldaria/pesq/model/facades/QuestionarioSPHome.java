/*
 * Home interface for the QuestionarioSP remote service; create returns its remote view.
 */
package br.com.meldaria.pesq.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface QuestionarioSPHome extends EJBHome {

    /**
     * Environment reference name; JNDI_NAME is the global binding.
     */
    String COMP_NAME = "java:comp/env/ejb/QuestionarioSP";
    String JNDI_NAME = "mge/pesq/ejb/session/QuestionarioSP";

    public QuestionarioSP create()
         throws CreateException, RemoteException;
}
