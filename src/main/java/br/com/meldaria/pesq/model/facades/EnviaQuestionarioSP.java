/*
 * Remote EJB view of the four send-management operations of EnviaQuestionarioSPBean, each taking a
 * ServiceContext.
 */
package br.com.meldaria.pesq.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EnviaQuestionarioSP extends EJBObject {

	public void buscaEnviosQuestionario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirListaEmails(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Declares plain Exception rather than MGEModelException, matching the bean method's
	 * signature.
	 */
	public void reenviarQuestionarios(ServiceContext ctx) throws Exception, RemoteException;

	public void removerListaSelecionados(ServiceContext ctx) throws MGEModelException, RemoteException;
	
}
