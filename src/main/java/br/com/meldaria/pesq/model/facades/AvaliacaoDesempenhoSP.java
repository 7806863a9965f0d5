/*
 * Remote EJB view of the AvaliacaoDesempenhoSP session service. It has four void operations, and
 * each takes a ServiceContext and declares MGEModelException as well as the RemoteException any
 * remote call can raise. Clients get it from AvaliacaoDesempenhoSPHome.create.
 */
package br.com.meldaria.pesq.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AvaliacaoDesempenhoSP extends EJBObject {

    public void prepararConsenso(ServiceContext ctx)
            throws MGEModelException,
            RemoteException;

    public void buscarAvaliacoes(ServiceContext ctx)
            throws MGEModelException,
            RemoteException;

    public void salvarConsenso(ServiceContext ctx)
            throws MGEModelException,
            RemoteException;

    public void dispararAvaliacao(ServiceContext ctx)
            throws MGEModelException,
            RemoteException;

}
