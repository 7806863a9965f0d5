/*
 * Checks the QuestionarioSP service methods for survey listings, planning access by profile,
 * instance metadata, question linking and copying, questionnaire reading, and saving answers.
 * Requests go through ServiceTest.call, and results are read from the response XML or straight
 * from the tables. Every test shares the ServiceTest database. Changes a later test relies on are
 * undone: getInstancias puts back the link it deletes.
 */
package br.com.meldaria.pesq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestionarioSPTest extends ServiceTest {

	@Test
	void getPesquisasAplicadas() throws Throwable {
		String m = "QuestionarioSP.getPesquisasAplicadas";
		// Survey 2 in plan 2 is selected by both numbers at once.
		assertEquals(List.of("2"), texts(call(m, "<r><filtroPesquisa nuPesq='2' nuPla='2'/></r>"), "CODIGO"));
		Element plano1 = call(m, "<r><filtroPesquisa nuPla='1'/></r>");
		// Plan 1 lists survey 2 before survey 1, and the descriptions and situations follow that
		// same order.
		assertEquals(List.of("2", "1"), texts(plano1, "CODIGO"));
		assertEquals(List.of("Parceiro Um", "SUP"), texts(plano1, "DESCRPESQUISADO"));
		assertEquals(List.of("Corrigido", "Pendente de correção"), texts(plano1, "SITUACAO"));
		assertEquals(List.of("Func Um"), texts(call(m, "<r><filtroPesquisa nuPla='2'/></r>"), "DESCRPESQUISADO"));
		// Dates are given as day/month/year. Both a February range and a wider December-to-April
		// range find only survey 3.
		assertEquals(List.of("3"), texts(call(m, "<r><filtroPesquisa dtInicialPla='01/02/2025' dtFinalPla='28/02/2025'/></r>"), "CODIGO"));
		assertEquals(List.of("3"), texts(call(m, "<r><filtroPesquisa dtInicialPla='01/12/2024' dtFinalPla='30/04/2025'/></r>"), "CODIGO"));
		// The filter text PARC matches the survey whose subject reads Parceiro Um, so the match
		// does not depend on letter case.
		assertEquals(List.of("2"), texts(call(m, "<r><filtroPesquisa nuPla='1'><nomePesq>PARC</nomePesq></filtroPesquisa></r>"), "CODIGO"));
		// tipoFiltro P keeps survey 1 and C keeps survey 2 within plan 1.
		assertEquals(List.of("1"), texts(call(m, "<r><filtroPesquisa nuPla='1' tipoFiltro='P'/></r>"), "CODIGO"));
		assertEquals(List.of("2"), texts(call(m, "<r><filtroPesquisa nuPla='1' tipoFiltro='C'/></r>"), "CODIGO"));
		assertEquals("A data final do planejamento não pode ser menor que a data inicial.",
				fails(m, "<r><filtroPesquisa dtInicialPla='02/02/2025' dtFinalPla='01/02/2025'/></r>"));
	}

	@Test
	void getPlanejamentoPorPerfil() throws Throwable {
		String m = "QuestionarioSP.getPlanejamentoPorPerfil";
		// The profile arrives as the request parameter perfil, not in the XML body. Profile 10000
		// may see plan 1 but not plan 2.
		List<String> planos = attrs(call(m, "<r/>", "perfil=10000"), "planejamento", "CODIGO");
		assertTrue(planos.contains("1"));
		assertFalse(planos.contains("2"));
		// A list of profiles split by a semicolon is accepted; this pair does not reach plan 1.
		assertFalse(attrs(call(m, "<r/>", "perfil=10200;20000"), "planejamento", "CODIGO").contains("1"));
		// Without a perfil parameter the call fails with this message.
		assertEquals("Parâmetro não informado 'perfil'", fails(m, "<r/>"));
	}

	@Test
	void getInstancias() throws Throwable {
		Element body = call("QuestionarioSP.getInstancias", "<r/>");
		// Eight instances are expected, in this order. The next lists run in the same order, so
		// each position describes the same instance.
		assertEquals(List.of("Usuario", "Parceiro", "Funcionario", "Candidato", "ParceiroProspect", "ContatoProspect",
				"Contato", "Servico"), texts(body, "NOMEINSTANCIA"));
		// An instance with no referenced instance gives an empty element, and getText returns ""
		// for it.
		assertEquals(List.of("", "", "Empresa", "", "", "ParceiroProspect", "Parceiro", ""),
				texts(body, "NOMEINSTANCIA_REFERENCIADA"));
		assertEquals(List.of("CODUSU", "CODPARC", "CODEMP", "NUCURRICULO", "CODPAP", "CODPAP", "CODPARC", "CODPROD"),
				texts(body, "NOMECHAVE"));
		assertEquals(List.of("", "", "CODFUNC", "", "", "CODCONTATO", "CODCONTATO", ""), texts(body, "NOMECHAVE2"));
		// Position 6 is Contato, whose presentation field is NOMECONTATO.
		assertEquals("NOMECONTATO", texts(body, "NOMEAPRESENTACAO").get(6));
		// Deleting the TDDLGC row with origin 6 must drop ContatoProspect from the list. The
		// finally block puts that row back even if the assertion fails, because later tests use
		// the same database.
		exec("DELETE FROM TDDLGC WHERE NUINSTORIG = 6");
		try {
			assertFalse(texts(call("QuestionarioSP.getInstancias", "<r/>"), "NOMEINSTANCIA").contains("ContatoProspect"));
		} finally {
			exec("INSERT INTO TDDLGC VALUES (6, 5, 13)");
		}
	}

	@Test
	void vincularPergunta(@TempDir Path dir) throws Throwable {
		String m = "QuestionarioSP.vincularPergunta";
		// Linking the existing question 3 stores its alias and weight; the weight reads back with
		// two decimals.
		call(m, "<r><questionarioPergunta codQuest='3' apelido='lider' peso='2'><pergunta codPerg='3'/></questionarioPergunta></r>");
		assertEquals("lider 2.00", value("SELECT APELIDO, PESO FROM TPQPEQ WHERE CODQUEST = 3 AND CODPERG = 3"));

		// The file's bytes are sent through the request parameter anexo1 and read back from
		// TPQRES.ANEXO as hex 010203.
		Path anexo = Files.write(dir.resolve("anexo.bin"), new byte[] { 1, 2, 3 });
		// A new question is created together with its answers and a dependency on answer 1 of
		// question 8. The answer without NOTA gets a null note.
		call(m, "<r><questionarioPergunta codQuest='3'><pergunta tipo='0'><descricao>Nova</descricao><instrucao>Leia</instrucao>"
				+ "<respostas><resposta><DESCRRESP>Sim</DESCRRESP><NOTA>10</NOTA><ANEXO>anexo1</ANEXO></resposta>"
				+ "<resposta><DESCRRESP>Não</DESCRRESP></resposta></respostas><perguntasRelacionadas>"
				+ "<relacaoPergunta codPergMestre='8' codRespMestre='1'/></perguntasRelacionadas></pergunta></questionarioPergunta></r>",
				"anexo1=@" + anexo);
		String nova = value("SELECT CODPERG FROM TPQPER WHERE DESCRPERG = 'Nova' AND INSTRUCAOAPLICADOR = 'Leia'");
		assertEquals(List.of("1 Sim 10.00", "2 Não null"), rows("SELECT CODRESP, DESCRRESP, NOTA FROM TPQRES WHERE CODPERG = ? ORDER BY CODRESP", nova));
		assertEquals("010203", value("SELECT RAWTOHEX(ANEXO) FROM TPQRES WHERE CODRESP = 1 AND CODPERG = ?", nova));
		assertEquals("1", value("SELECT CODRESPMESTRE FROM TPQREL WHERE CODPERGMESTRE = 8 AND CODPERGDEP = ?", nova));
		assertEquals("3", value("SELECT CODQUEST FROM TPQPEQ WHERE CODPERG = ?", nova));

		// In a tabular question, each topic becomes a TPQPER row pointing to the grid through
		// CODPERGTAB. The plain-text answers are numbered 1 and 2 in input order.
		call(m, "<r><questionarioPergunta codQuest='3'><pergunta perguntaTabular='S' tipo='0'><descricao>Grade</descricao>"
				+ "<respostas><resposta>Sempre</resposta><resposta>Nunca</resposta></respostas>"
				+ "<topicos><topico>T1</topico><topico>T2</topico><topico>T3</topico></topicos></pergunta></questionarioPergunta></r>");
		String grade = value("SELECT CODPERG FROM TPQPER WHERE DESCRPERG = 'Grade'");
		assertEquals(List.of("T1", "T2", "T3"), rows("SELECT DESCRPERG FROM TPQPER WHERE CODPERGTAB = ? ORDER BY CODPERG", grade));
		assertEquals(List.of("1 Sempre", "2 Nunca"), rows("SELECT CODRESP, DESCRRESP FROM TPQRES WHERE CODPERG = ? ORDER BY 1", grade));
	}

	@Test
	void vincularListaPerguntas() throws Throwable {
		String m = "QuestionarioSP.vincularListaPerguntas";
		// A list may mix an existing question, given by codPerg, with a new one built from its
		// description.
		call(m, "<r><listaPerguntas codQuest='4'><pergunta codPerg='1' apelido='a1' peso='1'/><pergunta apelido='a2' peso='3'>"
				+ "<descricao>Listada</descricao><instrucao>i</instrucao><respostas/></pergunta></listaPerguntas></r>");
		assertEquals(List.of("1 a1 1.00", "Listada a2 3.00"), rows("SELECT CASE WHEN PEQ.CODPERG = 1 THEN '1' ELSE PER.DESCRPERG END,"
				+ " APELIDO, PESO FROM TPQPEQ PEQ JOIN TPQPER PER ON PER.CODPERG = PEQ.CODPERG WHERE CODQUEST = 4 ORDER BY PEQ.CODPERG"));
		// The second question has no description, so the call fails. Questionnaire 5 must then
		// have no links at all, not even the valid first one.
		fails(m, "<r><listaPerguntas codQuest='5'><pergunta codPerg='1' apelido='x'/><pergunta><instrucao>i</instrucao>"
				+ "<respostas/></pergunta></listaPerguntas></r>");
		assertEquals("0", value("SELECT COUNT(*) FROM TPQPEQ WHERE CODQUEST = 5"));
	}

	@Test
	void copiarRespostas() throws Throwable {
		// Copying gives question 8 the same answer codes and texts as question 7, and question 7
		// keeps its three answers.
		call("QuestionarioSP.copiarRespostas", "<r><pergunta codPergOrig='7' codPergDest='8'/></r>");
		assertEquals(List.of("8 1 A", "8 2 B", "8 3 C"), rows("SELECT CODPERG, CODRESP, DESCRRESP FROM TPQRES WHERE CODPERG = 8 ORDER BY 2"));
		assertEquals("3", value("SELECT COUNT(*) FROM TPQRES WHERE CODPERG = 7"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void getPerguntasPesquisa() throws Throwable {
		// Question 1 is set to accept remarks, so it must come back with OBSERVACAO S.
		exec("UPDATE TPQPER SET ACEITAOBSERVACAO = 'S' WHERE CODPERG = 1");
		Element perguntas = call("QuestionarioSP.getPerguntasPesquisa", "<r><pesquisa nuPesq='1'/></r>").getChild("PERGUNTAS");
		// getChildren returns direct children only, so topo holds just the top-level questions.
		List<Element> topo = perguntas.getChildren();
		// 3 is also a dependent of 7, whose questionnaire is another, so it stays at the top
		assertEquals(List.of("1", "3", "4"), topo.stream().map(e -> e.getAttributeValue("CODPERG")).toList());
		assertEquals("Gosta do trabalho? 0 S S", topo.get(0).getAttributeValue("DESCRPERG") + " "
				+ topo.get(0).getAttributeValue("TIPOPERG") + " " + topo.get(0).getAttributeValue("OBRIGATORIA") + " "
				+ topo.get(0).getAttributeValue("OBSERVACAO"));
		// Question 2 appears nested under question 1, not at the top level.
		assertEquals(List.of("2"), attrs(topo.get(0), "PERGUNTA", "CODPERG"));
		// The topics of tabular question 4 appear nested under it.
		assertEquals(List.of("Tópico A", "Tópico B"), attrs(topo.get(2), "PERGUNTA", "DESCRPERG"));
	}

	@Test
	void getDadosQuestionario() throws Throwable {
		// The answers of questions 1 and 3 appear in one document-order list.
		Element questionario = call("QuestionarioSP.getDadosQuestionario", "<r><questionario codigo='2'/></r>").getChild("questionario");
		assertEquals("Rápido", questionario.getAttributeValue("descricao"));
		assertEquals(List.of("1", "3"), attrs(questionario, "pergunta", "codigo"));
		assertEquals(List.of("Sim", "Não", "Bom", "Ruim", "Regular"), attrs(questionario, "resposta", "descricao"));
	}

	@Test
	void getDadosPreenchimentoQuestionario() throws Throwable {
		String m = "QuestionarioSP.getDadosPreenchimentoQuestionario";
		// The placeholders are plan, send sequence and previs.
		String q = "<questionario nupla='%s' nuinst='1' codigo='0' codigo2='0' codquest='2' sequencia='%s' previs='%s'/>";
		// Plan 1 is returned and plan 2 is left out of the batch.
		Element body = call(m, "<r><questionarios>" + String.format(q, 1, 9, false) + String.format(q, 2, 9, false) + "</questionarios></r>");
		assertEquals(List.of("1"), attrs(body, "questionario", "nupla"));
		assertEquals(List.of("1", "3"), attrs(body, "pergunta", "codigo"));
		// Asked for on its own, plan 2 gives an info text about its expired deadline instead of
		// failing.
		assertEquals("Não é possivel responder este questionário pois a sua data limite de resposta expirou.",
				call(m, "<r><questionarios>" + String.format(q, 2, 9, false) + "</questionarios></r>").getChildText("info"));
		// Sequence 1 of plan 1 is already answered, so the call fails unless previs is true, as in
		// the next line.
		assertEquals("Questionário já respondido pelo usuário", fails(m, "<r><questionarios>" + String.format(q, 1, 1, false) + "</questionarios></r>"));
		assertEquals(List.of("1"), attrs(call(m, "<r><questionarios>" + String.format(q, 1, 1, true) + "</questionarios></r>"), "questionario", "nupla"));
	}

	@Test
	void salvarRespostasQuestionario() throws Throwable {
		String m = "QuestionarioSP.salvarRespostasQuestionario";
		// Type U with key 0. Question 1 gets a chosen answer and question 3 a free text.
		String usuario = "<questionario nupla='3' nuinst='1' codigo='0' codigo2='0' sequencia='1' tipo='U'>"
				+ "<resposta codPerg='1' codResp='1'/><resposta codPerg='3'>texto</resposta></questionario>";
		call(m, "<r><questionarios>" + usuario + "<questionario nupla='3' nuinst='3' codigo='1' codigo2='2' tipo='F'>"
				+ "<resposta codPerg='1' codResp='2'/></questionario></questionarios></r>");
		// The U survey stores CODUSUPESQ 0 and no employee keys, and its text answer has no
		// CODRESP. The F survey stores codigo and codigo2 as CODEMPFUNPESQ 1 and CODFUNCPESQ 2.
		assertEquals(List.of("U 0 null null 1 1 null", "U 0 null null 3 null texto", "F null 1 2 1 2 null"),
				rows("SELECT TIPOPESQ, CODUSUPESQ, CODEMPFUNPESQ, CODFUNCPESQ, RPE.CODPERG, CODRESP, RESPOSTA FROM TPQPES PES"
						+ " JOIN TPQRPE RPE ON RPE.NUPESQ = PES.NUPESQ WHERE NUPLA = 3 ORDER BY PES.NUPESQ, RPE.CODPERG"));
		// Saving marks the plan 3 send entry as answered.
		assertEquals("S", value("SELECT RESPONDIDO FROM TPQENV WHERE NUPLA = 3"));
		// This batch repeats a valid questionnaire but adds one whose answer lacks codPerg. The
		// whole call fails, and plan 3 keeps only the two surveys saved before.
		fails(m, "<r><questionarios>" + usuario + "<questionario nupla='3' nuinst='1' codigo='0' tipo='U'><resposta codResp='1'/>"
				+ "</questionario></questionarios></r>");
		assertEquals("2", value("SELECT COUNT(*) FROM TPQPES WHERE NUPLA = 3"));
	}
}
