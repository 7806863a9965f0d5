/*
 * Home interface for the EnviaQuestionarioSP remote service; create returns its remote view.
 */
package br.com.meldaria.pesq.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EnviaQuestionarioSPHome extends EJBHome {

	/**
	 * Environment reference name; JNDI_NAME below is the global binding.
	 */
	String COMP_NAME = "java:comp/env/ejb/EnviaQuestionarioSP";

	String JNDI_NAME = "mge/pesq/ejb/session/EnviaQuestionarioSP";

	EnviaQuestionarioSP create() throws CreateException, RemoteException;
}
