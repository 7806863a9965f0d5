/*
 * Local home for the scheduled job; create returns the EnviaQuestionarioJobLocal view.
 */
package br.com.meldaria.pesq.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EnviaQuestionarioJobLocalHome extends EJBLocalHome {

    /**
     * Lookup names for the job: the environment reference and the plain global name.
     */
    String COMP_NAME = "java:comp/env/ejb/EnviaQuestionarioJobLocal";
    String JNDI_NAME = "EnviaQuestionarioJobLocal";

    EnviaQuestionarioJobLocal create()
         throws CreateException;
}
