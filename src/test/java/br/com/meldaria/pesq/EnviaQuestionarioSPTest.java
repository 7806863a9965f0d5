/*
 * Checks the EnviaQuestionarioSP service and one run of the EnviaQuestionarioJob schedule against
 * the shared ServiceTest database. Each test reads and changes only its own plans' TPQENV rows.
 */
package br.com.meldaria.pesq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class EnviaQuestionarioSPTest extends ServiceTest {
	/**
	 * Key of one send entry: NUPLA and SEQUENCIA are filled in per call, while the instance and
	 * both keys stay fixed.
	 */
	private static final String ENVIO = "<envioquestionario NUPLA='%s' NUINSTANCIA='1' CHAVE='0' CHAVE2='0' SEQUENCIA='%s'/>";

	@Test
	void incluirListaEmails() throws Throwable {
		String m = "EnviaQuestionarioSP.incluirListaEmails";
		String params = "<r><params><numeroPlanejamento>43</numeroPlanejamento><numeroInstancia>1</numeroInstancia><chave>0</chave>%s"
				+ "<listaEmails>%s</listaEmails></params></r>";
		// Addresses may be split by a semicolon or a line break and wrapped in quotes. Each
		// becomes its own TPQENV row, numbered from 1 in input order, with no sends and RESPONDIDO
		// N.
		call(m, String.format(params, "<chave2>0</chave2>", "a@x.com; b@y.com\n\"c@z.com\""));
		List<String> envios = List.of("1 a@x.com 0 N", "2 b@y.com 0 N", "3 c@z.com 0 N");
		String sql = "SELECT SEQUENCIA, EMAIL, QTDENVIO, RESPONDIDO FROM TPQENV WHERE NUPLA = 43 ORDER BY SEQUENCIA";
		assertEquals(envios, rows(sql));
		// A blank list adds nothing, and a request without chave2 fails. Either way the rows from
		// the first call must stay as they were.
		call(m, String.format(params, "<chave2>0</chave2>", " \n "));
		fails(m, String.format(params, "", "d@x.com"));
		assertEquals(envios, rows(sql));
	}

	@Test
	void buscaEnviosQuestionario() throws Throwable {
		String m = "EnviaQuestionarioSP.buscaEnviosQuestionario";
		Element body = call(m, "<r><filtro><numeroPlanejamento>40</numeroPlanejamento></filtro></r>");
		assertEquals(List.of("a@x.com", "b@x.com", "c@x.com", "d@x.com", "e@x.com", "f@x.com"), attrs(body, "envioquestionario", "EMAIL"));
		// Only the first three entries may be resent. The fourth entry has no DHULTENVIO
		// attribute, which attrs reports as null.
		assertEquals(List.of("S", "S", "S", "N", "N", "N"), attrs(body, "envioquestionario", "PODE_REENVIAR"));
		assertEquals(List.of("SUP", "SUP", "SUP", "SUP", "SUP", "Func Um"), attrs(body, "envioquestionario", "APRESENTACAO"));
		assertEquals(null, attrs(body, "envioquestionario", "DHULTENVIO").get(3));
		assertEquals(List.of("f@x.com"), attrs(call(m, "<r><filtro><numeroPlanejamento>40</numeroPlanejamento><status>S</status></filtro></r>"),
				"envioquestionario", "EMAIL"));
	}

	@Test
	void reenviarQuestionarios() throws Throwable {
		String m = "EnviaQuestionarioSP.reenviarQuestionarios";
		call(m, "<r><enviosquestionario>" + String.format(ENVIO, 41, 1) + String.format(ENVIO, 41, 2) + "</enviosquestionario></r>");
		String sql = "SELECT ENV.QTDENVIO, FMG.EMAIL, FMG.ASSUNTO, FMG.MENSAGEM, FMG.STATUS FROM TPQENV ENV"
				+ " JOIN TMDFMG FMG ON FMG.CODFILA = ENV.CODFILA WHERE ENV.NUPLA = 41 ORDER BY ENV.SEQUENCIA";
		// Each resend raises QTDENVIO to 1 and queues one TMDFMG message with subject Pesquisa,
		// text Responda and status Pendente.
		assertEquals(List.of("1 r1@x.com Pesquisa Responda Pendente", "1 r2@x.com Pesquisa Responda Pendente"), rows(sql));
		// Sequence 99 does not exist, so the call fails. Afterwards sequence 1, listed before it,
		// stands at 2, and sequence 2, listed after it, is still 1.
		fails(m, "<r><enviosquestionario>" + String.format(ENVIO, 41, 1) + String.format(ENVIO, 41, 99) + String.format(ENVIO, 41, 2)
				+ "</enviosquestionario></r>");
		assertEquals(List.of("2", "1"), rows("SELECT QTDENVIO FROM TPQENV WHERE NUPLA = 41 ORDER BY SEQUENCIA"));
	}

	@Test
	void removerListaSelecionados() throws Throwable {
		// The absent sequence 77 is skipped without error: entries 1 and 2 are removed and 3 is
		// left.
		call("EnviaQuestionarioSP.removerListaSelecionados", "<r><listaParaRemover>" + String.format(ENVIO, 42, 1)
				+ String.format(ENVIO, 42, 77) + String.format(ENVIO, 42, 2) + "</listaParaRemover></r>");
		assertEquals(List.of("3"), rows("SELECT SEQUENCIA FROM TPQENV WHERE NUPLA = 42"));
		// Whitespace around the entry inside the list does not stop the removal.
		call("EnviaQuestionarioSP.removerListaSelecionados", "<r><listaParaRemover>\n  " + String.format(ENVIO, 42, 3) + "\n</listaParaRemover></r>");
		assertEquals(List.of(), rows("SELECT SEQUENCIA FROM TPQENV WHERE NUPLA = 42"));
	}

	@Test
	void onSchedule() throws Throwable {
		// After one run, the first two plan 50 entries have queued messages to their addresses and
		// the other three have none. Plan 51 stays at zero sends.
		call("EnviaQuestionarioJob.onSchedule", "<r/>");
		assertEquals(List.of("1 nunca@x.com", "2 antigo@x.com", "1 null", "1 null", "3 null"), rows("SELECT QTDENVIO, FMG.EMAIL"
				+ " FROM TPQENV ENV LEFT JOIN TMDFMG FMG ON FMG.CODFILA = ENV.CODFILA WHERE NUPLA = 50 ORDER BY SEQUENCIA"));
		assertEquals("0", value("SELECT QTDENVIO FROM TPQENV WHERE NUPLA = 51"));
	}
}
