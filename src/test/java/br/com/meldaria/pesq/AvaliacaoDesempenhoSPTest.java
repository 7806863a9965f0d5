/*
 * Checks the AvaliacaoDesempenhoSP service by sending XML requests through ServiceTest.call and
 * reading the outcome back with SQL. All tests share the one in-memory database that ServiceTest
 * loads from dados.sql, and rows inserted here are never removed. Each test therefore works on its
 * own plan and survey numbers, and an expected value comes from dados.sql plus whatever the test
 * inserted before that assertion.
 */
package br.com.meldaria.pesq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class AvaliacaoDesempenhoSPTest extends ServiceTest {

	@Test
	void dispararAvaliacao() throws Throwable {
		String m = "AvaliacaoDesempenhoSP.dispararAvaliacao";
		String planos = value("SELECT COUNT(*) FROM TPQPLA");
		// Plan 0 must not create anything: the TPQPLA count taken before the call has to equal the
		// count after it.
		call(m, "<r><PLANEJAMENTO NUPLA='0' CODUSUAVALIADOR='5'/></r>");
		assertEquals(planos, value("SELECT COUNT(*) FROM TPQPLA"));
		call(m, "<r><PLANEJAMENTO NUPLA='60' CODUSUAVALIADOR='5'/></r>");
		// The new plan's number is generated, so it is found through the TPQAVD row that ties it
		// to evaluated plan 60 and CODUSU 0.
		String novo = value("SELECT NUPLA FROM TPQAVD WHERE NUPLAAVALIADO = 60 AND CODUSU = 0");
		// rows joins columns with spaces and prints nulls as null, so this expects description
		// Avaliação, CODQUEST 1, STATUS C, FORMADEAPLICAR 5, CODUSUAVALIADOR 5, and empty email
		// subject, email model, maximum sends and send interval.
		assertEquals("Avaliação 1 C 5 5 null null null null", value("SELECT DESCRICAO, CODQUEST, STATUS, FORMADEAPLICAR, CODUSUAVALIADOR,"
				+ " ASSUNTOEMAIL, MODELOEMAIL, MAXENVIO, INTERVALOENVIO FROM TPQPLA WHERE NUPLA = ?", novo));
		// The new plan expects two TPQDES rows, both with NUINSTANCIA 3 and CHAVE 1, differing
		// only in CHAVE2 (1 and 2).
		assertEquals(List.of("1 3 1 1", "2 3 1 2"), rows("SELECT SEQUENCIA, NUINSTANCIA, CHAVE, CHAVE2 FROM TPQDES WHERE NUPLA = ? ORDER BY 1", novo));
	}

	/**
	 * Lists evaluation 70 for the Funcionario instance as "CODAVALIADO SITUACAO" strings. filtros
	 * goes in ahead of the fixed NUAVALIACAO filter, and the sort keeps the result independent of
	 * the service's row order.
	 */
	private static List<String> avaliacoes(String filtros) throws Throwable {
		Element body = call("AvaliacaoDesempenhoSP.buscarAvaliacoes", "<r><filtros><NOMEINSTANCIA>Funcionario</NOMEINSTANCIA>" + filtros
				+ "<filtroPersonalizado><expression>this.NUAVALIACAO = ?</expression><parameters><parameter type='I'>70</parameter>"
				+ "</parameters></filtroPersonalizado></filtros></r>");
		List<String> avaliacoes = new ArrayList<String>();
		for (Object e : body.getChild("entities").getChildren()) {
			Element entity = (Element) e;
			avaliacoes.add(entity.getChildText("CODAVALIADO") + " " + entity.getChildText("SITUACAO"));
		}
		Collections.sort(avaliacoes);
		return avaliacoes;
	}

	@Test
	void buscarAvaliacoes() throws Throwable {
		// The steps below build on each other: every insert or update changes what the next
		// assertion sees for evaluated 1, while evaluated 2 stays AA throughout.
		String todas = "<SITUACAO>TD</SITUACAO>";
		assertEquals(List.of("1 AA", "2 AA"), avaliacoes(todas));
		// A survey in plan 61 for employee (1, 1) moves evaluated 1 from AA to AR.
		exec("INSERT INTO TPQPES (NUPESQ, NUPLA, CODEMPFUNPESQ, CODFUNCPESQ) VALUES (900, 61, 1, 1)");
		assertEquals(List.of("1 AR", "2 AA"), avaliacoes(todas));
		// A second survey, in plan 62, moves it on to RE.
		exec("INSERT INTO TPQPES (NUPESQ, NUPLA, CODEMPFUNPESQ, CODFUNCPESQ) VALUES (901, 62, 1, 1)");
		assertEquals(List.of("1 RE", "2 AA"), avaliacoes(todas));
		exec("INSERT INTO TPQCON (NUPESQ, NUPESQAVALIADO, NUPESQCONSENSO, NUAVALIACAO, STATUS) VALUES (901, 900, 902, 70, 'I')");
		assertEquals(List.of("1 CI", "2 AA"), avaliacoes(todas));
		exec("UPDATE TPQCON SET STATUS = 'F' WHERE NUPESQCONSENSO = 902");
		assertEquals(List.of("1 CO", "2 AA"), avaliacoes(todas));

		// The filters are checked on the state built above: SITUACAO AA keeps only evaluated 2,
		// evaluator 6 matches nothing, and evaluator 5 together with evaluated 1 keeps only
		// evaluated 1.
		assertEquals(List.of("2 AA"), avaliacoes("<SITUACAO>AA</SITUACAO>"));
		assertEquals(List.of(), avaliacoes(todas + "<CODAVALIADOR>6</CODAVALIADOR>"));
		assertEquals(List.of("1 CO"), avaliacoes(todas + "<CODAVALIADOR>5</CODAVALIADOR><AVALIADOADD>1</AVALIADOADD><AVALIADO>1</AVALIADO>"));
		// Without the custom NUAVALIACAO filter, SITUACAO CO still finds evaluation 70. Its
		// evaluator plan 62 and evaluated plan 61 are the plans used by the inserts above.
		Element entity = call("AvaliacaoDesempenhoSP.buscarAvaliacoes", "<r><filtros><SITUACAO>CO</SITUACAO><NOMEINSTANCIA>Funcionario"
				+ "</NOMEINSTANCIA></filtros></r>").getChild("entities").getChild("entity");
		assertEquals("70 62 61 Func Um Ana Avaliadora Consensuado 7 - Analista", entity.getChildText("NUAVALIACAO") + " "
				+ entity.getChildText("NUPLAAVALIADOR") + " " + entity.getChildText("NUPLAAVALIADO") + " " + entity.getChildText("NOMEAVALIADO")
				+ " " + entity.getChildText("NOMEAVALIADOR") + " " + entity.getChildText("DESCSITUACAO") + " " + entity.getChildText("CARGO"));

		// These Candidato rows in plan 61 and surveys 903 and 904 for curriculum 1 (one per plan)
		// give candidate 1 the RE situation. Employee 1 reached RE the same way, with a survey in
		// each of plans 61 and 62.
		exec("INSERT INTO TPQDES VALUES (61, 3, 4, 1, NULL)");
		exec("INSERT INTO TPQPES (NUPESQ, NUPLA, NUCURRICULOPESQ) VALUES (903, 61, 1), (904, 62, 1)");
		Element candidato = call("AvaliacaoDesempenhoSP.buscarAvaliacoes", "<r><filtros><SITUACAO>TD</SITUACAO><NOMEINSTANCIA>Candidato"
				+ "</NOMEINSTANCIA></filtros></r>").getChild("entities").getChild("entity");
		assertEquals("1 Cand Um RE", candidato.getChildText("CODAVALIADO") + " " + candidato.getChildText("NOMEAVALIADO") + " "
				+ candidato.getChildText("SITUACAO"));

		// The two contacts hold the same two key values in swapped order. Getting back only
		// Contato Dois shows that the AVALIADO filter tells them apart.
		exec("INSERT INTO TGFCTT VALUES (1, 2, 'Contato Dois'), (2, 1, 'Contato Tres')");
		exec("INSERT INTO TPQDES VALUES (61, 4, 7, 1, 2), (61, 5, 7, 2, 1)");
		Element contato = call("AvaliacaoDesempenhoSP.buscarAvaliacoes", "<r><filtros><SITUACAO>TD</SITUACAO><NOMEINSTANCIA>Contato"
				+ "</NOMEINSTANCIA><AVALIADOADD>1</AVALIADOADD><AVALIADO>2</AVALIADO></filtros></r>").getChild("entities");
		assertEquals(List.of("Contato Dois"), texts(contato, "NOMEAVALIADO"));
	}

	@Test
	void prepararConsenso() throws Throwable {
		String m = "AvaliacaoDesempenhoSP.prepararConsenso";
		// The first placeholder is the instance name and the second is the evaluated's CHAVE2.
		String pedido = "<r><consenso NUPLAAVALIADO='63' NUPLAAVALIADOR='64' NOMEINSTANCIA='%s' CHAVE='1' CHAVE2='%s'/></r>";
		Element consenso = call(m, String.format(pedido, "Funcionario", 1)).getChild("CONSENSO");
		// Before any save, the consensus lists groups 1 and 2 and questions 1, 3, 4, 5 and 6. It
		// lists surveys 20 and 21, plus 0 for the consensus survey, the value the save below sends
		// as nuPesConsenso. No CODPERG answers appear yet.
		assertEquals(List.of("1", "2"), attrs(consenso, "GRUPO", "CODPERG"));
		assertEquals(List.of("1", "3", "4", "5", "6"), attrs(consenso, "PERGUNTA", "CODPERG"));
		assertEquals(List.of("20", "21", "0"), texts(consenso, "NUPESQ"));
		assertEquals(List.of("auto", "gestor"), texts(consenso, "OBSERVACAO"));
		assertEquals(List.of(), texts(consenso, "CODPERG"));
		// Saving with nuPesConsenso 0 creates the consensus. Preparing again must then return it,
		// so the expected NUPESQ is read from TPQCON rather than written out.
		call("AvaliacaoDesempenhoSP.salvarConsenso", "<r><consenso nuPesAvaliado='20' nuPesAvaliador='21' nuPesConsenso='0' nuAvaliacao='71'"
				+ " pctConcluido='50'><consFinais>final</consFinais><planoDeAcao>plano</planoDeAcao><respostas><r codPerg='3' codResp='1'/>"
				+ "</respostas></consenso></r>");
		Element salvo = call(m, String.format(pedido, "Funcionario", 1)).getChild("CONSENSO").getChild("PESQCONSENSO");
		assertEquals(value("SELECT NUPESQCONSENSO || ' final plano 3' FROM TPQCON WHERE NUPESQ = 21"), salvo.getChildText("NUPESQ") + " "
				+ salvo.getChildText("CONSFINAIS") + " " + salvo.getChildText("PLANODEACAO") + " " + texts(salvo, "CODPERG").get(0));
		// Key 3 has no answered survey in plan 63, and Candidato is not supported. Both cases end
		// in MGEModelException with these messages.
		assertEquals("O avaliado 3 não tem pesquisa respondida no planejamento 63.", fails(m, String.format(pedido, "Funcionario", 3)));
		assertEquals("O consenso não está preparado para a instância Candidato.", fails(m, String.format(pedido, "Candidato", 1)));
	}

	@Test
	void salvarConsenso() throws Throwable {
		String m = "AvaliacaoDesempenhoSP.salvarConsenso";
		// The placeholders are the consensus survey number (0 for a new one), percent done, final
		// remarks, action plan and the answer elements.
		String pedido = "<r><consenso nuPesAvaliado='22' nuPesAvaliador='23' nuPesConsenso='%s' nuAvaliacao='71' pctConcluido='%s'>"
				+ "<consFinais>%s</consFinais><planoDeAcao>%s</planoDeAcao><respostas>%s</respostas></consenso></r>";
		// At 50 percent the consensus starts with status I. Answers with codResp X are not stored,
		// so of questions 1, 3 and 4 only 1 and 4 reach TPQRPE.
		Element resposta = call(m, String.format(pedido, 0, 50, "ok", "treinar",
				"<r codPerg='1' codResp='1'/><r codPerg='3' codResp='X'/><r codPerg='4' codResp='2'/>")).getChild("response");
		assertEquals("Consenso iniciado", resposta.getAttributeValue("situacaoAtualizada"));
		// The consensus survey number is generated on the first save, so it is read back for the
		// second call to update the same consensus.
		String nuPesq = value("SELECT NUPESQCONSENSO FROM TPQCON WHERE NUPESQ = 23");
		String sql = "SELECT CON.STATUS, CON.PLANODEACAO, CON.NUAVALIACAO, PES.OBSERVACAO, RPE.CODPERG, RPE.CODRESP FROM TPQCON CON"
				+ " JOIN TPQPES PES ON PES.NUPESQ = CON.NUPESQCONSENSO JOIN TPQRPE RPE ON RPE.NUPESQ = PES.NUPESQ"
				+ " WHERE CON.NUPESQ = 23 ORDER BY RPE.CODPERG";
		assertEquals(List.of("I treinar 71 ok 1 1", "I treinar 71 ok 4 2"), rows(sql));

		// At 100 percent the status moves to F and the stored answers are replaced: question 4,
		// now X, disappears and question 3 appears.
		resposta = call(m, String.format(pedido, nuPesq, 100, "fim", "promover",
				"<r codPerg='1' codResp='2'/><r codPerg='4' codResp='X'/><r codPerg='3' codResp='3'/>")).getChild("response");
		assertEquals("Consensuado", resposta.getAttributeValue("situacaoAtualizada"));
		assertEquals(List.of("F promover 71 fim 1 2", "F promover 71 fim 3 3"), rows(sql));

		String pesquisas = value("SELECT COUNT(*) FROM TPQPES");
		// A request whose second answer lacks codPerg must fail and leave no trace: the TPQPES
		// count is unchanged and survey 23 still has exactly one consensus.
		fails(m, String.format(pedido, 0, 10, "", "", "<r codPerg='1' codResp='1'/><r codResp='2'/>"));
		assertEquals(pesquisas, value("SELECT COUNT(*) FROM TPQPES"));
		assertEquals("1", value("SELECT COUNT(*) FROM TPQCON WHERE NUPESQ = 23"));
	}
}
