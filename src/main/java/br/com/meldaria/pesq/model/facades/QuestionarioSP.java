/*
 * Remote EJB view of the questionnaire session service. Its ten void operations cover applied
 * surveys, questionnaire data and saving answers, linking one or a list of questions, instances,
 * plannings by profile, fill-in data and copying answers. Each takes a ServiceContext and declares
 * MGEModelException along with RemoteException. Clients get it from QuestionarioSPHome.create.
 */
package br.com.meldaria.pesq.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface QuestionarioSP extends EJBObject {

    /**
     * No operation returns a value, so any result has to reach the caller through the
     * ServiceContext passed in.
     */
    public void getPesquisasAplicadas(ServiceContext ctx)
            throws MGEModelException,
            RemoteException;

    public void getDadosQuestionario(ServiceContext ctx)
            throws MGEModelException,
            RemoteException;

    public void salvarRespostasQuestionario(ServiceContext ctx)
            throws MGEModelException,
            RemoteException;

   public void getPerguntasPesquisa(ServiceContext ctx)
           throws MGEModelException,
           RemoteException;

   public void vincularPergunta(ServiceContext ctx)
           throws MGEModelException,
           RemoteException;

   public void vincularListaPerguntas(ServiceContext ctx)
           throws MGEModelException,
           RemoteException;

   public void getInstancias(ServiceContext ctx)
           throws MGEModelException,
           RemoteException;

   public void getPlanejamentoPorPerfil(ServiceContext ctx)
           throws MGEModelException,
           RemoteException;
   
   public void getDadosPreenchimentoQuestionario(ServiceContext ctx)
           throws MGEModelException,
           RemoteException;
   
   public void copiarRespostas(ServiceContext ctx)
           throws MGEModelException,
           RemoteException;
}
