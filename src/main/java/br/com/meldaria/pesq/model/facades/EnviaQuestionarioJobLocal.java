/*
 * Local EJB view of the scheduled questionnaire job, exposing only onSchedule.
 */
package br.com.meldaria.pesq.model.facades;

import javax.ejb.EJBLocalObject;

public interface EnviaQuestionarioJobLocal extends EJBLocalObject {

    void onSchedule() throws Exception;

}
