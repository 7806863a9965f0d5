// Stand-in for the platform class br.com.meldaria.modelcore.util.EnvioQuestionarioException: a questionnaire
// that cannot be sent.
package br.com.meldaria.modelcore.util;

public class EnvioQuestionarioException extends Exception {
	private static final long serialVersionUID = 1L;

	public EnvioQuestionarioException(String message) {
		super(message);
	}
}
