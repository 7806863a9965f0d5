/*
 * Loads a survey's questions from the database and renders them as a JDOM tree. carregarPerguntas
 * runs the question query for the survey number and builds one Pergunta per row. Each Pergunta
 * loads its own details, then recursively builds the dependent and tabular questions found for its
 * code, so the whole tree is in memory before buildXML is called. The three NativeSql objects
 * passed down are shared by every Pergunta in the tree, and each load rebinds their parameters
 * before executing. buildXML then walks the tree, either flat or grouped by question group.
 */
package br.com.meldaria.pesq.model.helper;

import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class QuestionarioHelper {
    BigDecimal nuPesq;
    /**
     * Top-level questions keyed by code, in the order the query returned them; a repeated code
     * replaces the earlier Pergunta but keeps its first position.
     */
    Map<BigDecimal, Pergunta> perguntas;

    public QuestionarioHelper(BigDecimal nuPesq) throws Exception {
        this.nuPesq = nuPesq;
        perguntas = new LinkedHashMap<BigDecimal, Pergunta>();
    }

    /**
     * Must run before buildXML, otherwise the XML has no questions. Each row's Pergunta
     * constructor runs the other three queries, possibly many times, but is never handed
     * queryPerguntas, so this loop's result set is not re-executed underneath it.
     */
    public void carregarPerguntas(NativeSql queryPerguntas, NativeSql queryPerguntasDependentes,
            NativeSql queryInformacoesPergunta, NativeSql queryPerguntasTabulares) throws Exception {
        queryPerguntas.setNamedParameter("NUPESQ", nuPesq);

        ResultSet rs = queryPerguntas.executeQuery();
        while (rs.next()) {
            BigDecimal codPerg = rs.getBigDecimal("CODPERG");
            BigDecimal codGrupoPerg = rs.getBigDecimal("CODGRUPOPERG");
            String descrGrupoPerg = rs.getString("DESCRGRUPOPERG");
            Pergunta pergunta =
                    new Pergunta(codPerg, nuPesq, codGrupoPerg, descrGrupoPerg, queryPerguntasDependentes, queryInformacoesPergunta,
                            queryPerguntasTabulares);
            perguntas.put(codPerg, pergunta);
        }
    }

    public Element buildXML() throws Exception {
        return buildXML(false);
    }

    /**
     * With agruparPorGrupo false, each question becomes a direct PERGUNTA child; with true,
     * questions are wrapped in one GRUPO element per group code.
     */
    public Element buildXML(boolean agruparPorGrupo) throws Exception {
        Element elem = new Element("PERGUNTAS");

        // No questions loaded yields an empty PERGUNTAS element.
        if (!perguntas.isEmpty()) {
            if (agruparPorGrupo) {
                // Groups keep first-seen order: questions in groups 1, 2, 1 give GRUPO 1 holding
                // the first and third, then GRUPO 2 holding the second. A null group code forms
                // its own group.
                Map<BigDecimal, List<Pergunta>> perguntasPorGrupo = new LinkedHashMap<BigDecimal, List<Pergunta>>();
                for (Pergunta pergunta : perguntas.values()) {
                    BigDecimal codGrupoPergunta = pergunta.codGrupoPergunta;
                    if (perguntasPorGrupo.containsKey(codGrupoPergunta)) {
                        perguntasPorGrupo.get(codGrupoPergunta).add(pergunta);
                    } else {
                        List<Pergunta> pergs = new ArrayList<Pergunta>();
                        pergs.add(pergunta);
                        perguntasPorGrupo.put(codGrupoPergunta, pergs);
                    }
                }
                for (List<Pergunta> p : perguntasPorGrupo.values()) {
                    Element elemGrupo = new Element("GRUPO");
                    // Every list holds at least one question, so the first one supplies the
                    // group's code and description under the attribute names CODPERG and
                    // DESCRPERG.
                    XMLUtils.setAttibuteValue(elemGrupo, "CODPERG", p.get(0).codGrupoPergunta);
                    XMLUtils.setAttibuteValue(elemGrupo, "DESCRPERG", p.get(0).descrGrupoPergunta);
                    for (Pergunta pergunta : p) {
                        elemGrupo.addContent(pergunta.buildXML());
                    }
                    elem.addContent(elemGrupo);
                }
            } else {
                for (Pergunta pergunta : perguntas.values()) {
                    elem.addContent(pergunta.buildXML());
                }
            }
        }

        return elem;
    }

    /**
     * One question node; dependent and tabular children are full Pergunta objects built the same
     * way, so the structure is a tree of any depth.
     */
    private class Pergunta {
        BigDecimal nuPesq;
        BigDecimal codigo;
        BigDecimal codGrupoPergunta;
        String descrGrupoPergunta;
        String descricao;
        String tipo;
        String avaliador;
        String observacao;
        /**
         * Children keyed by code in query order; the null check in the loaders keeps the first
         * Pergunta for a code returned twice.
         */
        Map<BigDecimal, Pergunta> perguntasDependente;
        Map<BigDecimal, Pergunta> perguntasTabular;
        String obrigatoria;

        /**
         * Used for dependent and tabular children, which leave the group fields null; the
         * top-level constructor below differs only in setting them.
         */
        public Pergunta(BigDecimal codigo, BigDecimal nuPesq, NativeSql queryPerguntasDependentes, NativeSql queryInformacoesPergunta,
                NativeSql queryPerguntasTabulares) throws Exception {
            this.codigo = codigo;
            this.nuPesq = nuPesq;
            perguntasDependente = new LinkedHashMap<BigDecimal, Pergunta>();
            perguntasTabular = new LinkedHashMap<BigDecimal, Pergunta>();
            // Details load first, then dependents, then tabular children. Each step sets its own
            // parameters on the shared queries right before executing, since an earlier child may
            // have rebound them.
            carregarInformacoes(queryInformacoesPergunta);
            carregarPerguntasDependentes(queryPerguntasDependentes, queryInformacoesPergunta, queryPerguntasTabulares);
            carregarPerguntasTabular(queryPerguntasDependentes, queryInformacoesPergunta, queryPerguntasTabulares);
        }

        public Pergunta(BigDecimal codigo, BigDecimal nuPesq, BigDecimal codGrupoPergunta, String descrGrupoPergunta,
                NativeSql queryPerguntasDependentes, NativeSql queryInformacoesPergunta, NativeSql queryPerguntasTabulares)
                throws Exception {
            this.codigo = codigo;
            this.nuPesq = nuPesq;
            this.codGrupoPergunta = codGrupoPergunta;
            this.descrGrupoPergunta = descrGrupoPergunta;
            perguntasDependente = new LinkedHashMap<BigDecimal, Pergunta>();
            perguntasTabular = new LinkedHashMap<BigDecimal, Pergunta>();
            carregarInformacoes(queryInformacoesPergunta);
            carregarPerguntasDependentes(queryPerguntasDependentes, queryInformacoesPergunta, queryPerguntasTabulares);
            carregarPerguntasTabular(queryPerguntasDependentes, queryInformacoesPergunta, queryPerguntasTabulares);
        }

        /**
         * Finds questions whose CODPERGMESTRE is this question's code and builds each as a child
         * Pergunta.
         */
        private void carregarPerguntasDependentes(NativeSql queryPerguntasDependentes, NativeSql queryInformacoesPergunta,
                NativeSql queryPerguntasTabulares) throws Exception {
            queryPerguntasDependentes.setNamedParameter("CODPERGMESTRE", codigo);
            ResultSet rs = queryPerguntasDependentes.executeQuery();
            // All codes are read before any child is built, because building a child rebinds
            // CODPERGMESTRE and re-executes this same query object.
            Collection<BigDecimal> codigoPerguntasDependentes = new ArrayList<BigDecimal>();
            while (rs.next()) {
                codigoPerguntasDependentes.add(rs.getBigDecimal("CODPERG"));
            }
            for (BigDecimal codigoPerguntaDependente : codigoPerguntasDependentes) {
                Pergunta pergDep = getPerguntaDependente(codigoPerguntaDependente);
                if (pergDep == null) {
                    pergDep =
                            new Pergunta(codigoPerguntaDependente, nuPesq, queryPerguntasDependentes, queryInformacoesPergunta,
                                    queryPerguntasTabulares);
                    setPerguntaDependente(codigoPerguntaDependente, pergDep);
                }
            }
        }

        /**
         * Same pattern as the dependent loader, keyed on CODPERGPAI; tabular children also load
         * their own dependents and tabular children.
         */
        private void carregarPerguntasTabular(NativeSql queryPerguntasDependentes, NativeSql queryInformacoesPergunta,
                NativeSql queryPerguntasTabulares) throws Exception {
            queryPerguntasTabulares.setNamedParameter("CODPERGPAI", codigo);
            ResultSet rs = queryPerguntasTabulares.executeQuery();
            Collection<BigDecimal> codigosPerguntasTabular = new ArrayList<BigDecimal>();
            while (rs.next()) {
                codigosPerguntasTabular.add(rs.getBigDecimal("CODPERG"));
            }
            for (BigDecimal codigoPerguntaTabular : codigosPerguntasTabular) {
                Pergunta pergTab = getPerguntaTabular(codigoPerguntaTabular);
                if (pergTab == null) {
                    pergTab =
                            new Pergunta(codigoPerguntaTabular, nuPesq, queryPerguntasDependentes, queryInformacoesPergunta,
                                    queryPerguntasTabulares);
                    setPerguntaTabular(codigoPerguntaTabular, pergTab);
                }
            }
        }

        /**
         * Every row overwrites the fields, so with several rows the last one wins. With no rows
         * the fields stay null and are passed to XMLUtils as null.
         */
        private void carregarInformacoes(NativeSql queryInformacoesPergunta) throws Exception {
            queryInformacoesPergunta.setNamedParameter("CODPERG", codigo);
            queryInformacoesPergunta.setNamedParameter("NUPESQ", nuPesq);
            ResultSet rs = queryInformacoesPergunta.executeQuery();
            while (rs.next()) {
                descricao = rs.getString("DESCRPERG");
                tipo = rs.getString("TIPO");
                avaliador = rs.getString("AVALIADOR");
                observacao = rs.getString("ACEITAOBSERVACAO");
                obrigatoria = rs.getString("OBRIGATORIA");
            }
        }

        Pergunta getPerguntaDependente(BigDecimal codPergDep) {
            return perguntasDependente.get(codPergDep);
        }

        void setPerguntaDependente(BigDecimal codPergDep, Pergunta pergDep) {
            perguntasDependente.put(codPergDep, pergDep);
        }

        Pergunta getPerguntaTabular(BigDecimal codPergTab) {
            return perguntasTabular.get(codPergTab);
        }

        void setPerguntaTabular(BigDecimal codPergTab, Pergunta pergTab) {
            perguntasTabular.put(codPergTab, pergTab);
        }

        /**
         * Emits this question's attributes, then all dependent children, then all tabular
         * children, as nested PERGUNTA elements in load order.
         */
        Element buildXML() throws Exception {
            Element elem = new Element("PERGUNTA");
            XMLUtils.setAttibuteValue(elem, "CODPERG", codigo);
            XMLUtils.setAttibuteValue(elem, "DESCRPERG", descricao);
            XMLUtils.setAttibuteValue(elem, "TIPOPERG", tipo);
            XMLUtils.setAttibuteValue(elem, "AVALIADOR", avaliador);
            XMLUtils.setAttibuteValue(elem, "OBSERVACAO", observacao);
            XMLUtils.setAttibuteValue(elem, "OBRIGATORIA", obrigatoria);
            if (!perguntasDependente.isEmpty()) {
                for (Pergunta perguntaDependente : perguntasDependente.values()) {
                    elem.addContent(perguntaDependente.buildXML());
                }
            }
            if (!perguntasTabular.isEmpty()) {
                for (Pergunta perguntaTabular : perguntasTabular.values()) {
                    elem.addContent(perguntaTabular.buildXML());
                }
            }
            return elem;
        }
    }
}
