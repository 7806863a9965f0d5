-- Rows shared by the tests; dates are relative to today.
INSERT INTO TSIUSU VALUES (5, 'Ana Avaliadora', 1);
INSERT INTO TSIEMP VALUES (1);
INSERT INTO TGFPAR VALUES (1, 'Parceiro Um');
INSERT INTO TGFCTT VALUES (1, 1, 'Contato Um');
INSERT INTO TFPCAR VALUES (7, 'Analista');
INSERT INTO TFCBCO VALUES (1, 'Cand Um');
INSERT INTO TFPFUN VALUES (1, 1, 'Func Um', 7), (1, 2, 'Func Dois', 7);

INSERT INTO TPQQUE VALUES (1, 'Clima'), (2, 'Rápido'), (3, 'Vínculos'), (4, 'Lista'), (5, 'Lista falha');
INSERT INTO TPQPFI VALUES (1, 10100);
INSERT INTO TPQGRU VALUES (1, 'Ambiente'), (2, 'Liderança');
INSERT INTO TPQPER (CODPERG, DESCRPERG, TIPO, CODGRUPOPERG, CODPERGTAB) VALUES
 (1, 'Gosta do trabalho?', '0', 1, NULL), (2, 'Por quê?', '2', 1, NULL), (3, 'Avalie o líder', '1', 2, NULL),
 (4, 'Tabela', '0', 2, NULL), (5, 'Tópico A', NULL, NULL, 4), (6, 'Tópico B', NULL, NULL, 4),
 (7, 'Origem', '0', 1, NULL), (8, 'Destino', '0', 1, NULL);
INSERT INTO TPQRES (CODPERG, CODRESP, DESCRRESP, NOTA) VALUES (1, 1, 'Sim', 10), (1, 2, 'Não', 0),
 (3, 1, 'Bom', 10), (3, 2, 'Ruim', 0), (3, 3, 'Regular', 5),
 (7, 1, 'A', 1), (7, 2, 'B', 2), (7, 3, 'C', 3), (8, 1, 'Velha', 0);
INSERT INTO TPQREL VALUES (1, 2, 1), (7, 3, 1);
INSERT INTO TPQPEQ (CODQUEST, CODPERG, AVALIADOR, OBRIGATORIA) VALUES (1, 1, 'N', 'S'), (1, 2, 'N', 'N'), (1, 3, 'S', 'S'),
 (1, 4, 'N', 'N'), (2, 1, 'N', 'S'), (2, 3, 'N', 'N'), (3, 7, 'N', 'N');

INSERT INTO TPQPLA (NUPLA, DESCRICAO, DTINICIO, DTFIM, CODPARC, CODQUEST, STATUS, ASSUNTOEMAIL, MODELOEMAIL, MAXENVIO,
  INTERVALOENVIO, CODUSUAVALIADOR) VALUES
 (1, 'Clima atual', CURRENT_DATE - 30, CURRENT_DATE + 30, 1, 1, 'P', NULL, NULL, NULL, NULL, NULL),
 (2, 'Satisfação 2025', DATE '2025-01-01', DATE '2025-03-31', NULL, 2, 'F', NULL, NULL, NULL, NULL, NULL),
 (3, 'Coleta', CURRENT_DATE - 1, CURRENT_DATE + 1, NULL, 2, 'P', NULL, NULL, NULL, NULL, NULL),
 (40, 'Envios', CURRENT_DATE - 1, CURRENT_DATE + 9, NULL, 2, 'A', 'Pesquisa', 'Responda', 3, 2, NULL),
 (41, 'Reenvios', CURRENT_DATE - 1, CURRENT_DATE + 9, NULL, 2, 'A', 'Pesquisa', 'Responda', 3, 2, NULL),
 (50, 'Agendado', CURRENT_DATE - 5, CURRENT_DATE + 5, NULL, 2, 'C', 'Pesquisa', 'Responda', 3, 2, NULL),
 (51, 'Parado', CURRENT_DATE - 5, CURRENT_DATE + 5, NULL, 2, 'P', 'Pesquisa', 'Responda', 3, 2, NULL),
 (60, 'Avaliação', CURRENT_DATE - 5, CURRENT_DATE + 5, NULL, 1, 'P', 'Avalie', 'Modelo', 3, 2, NULL),
 (61, 'Autoavaliação', CURRENT_DATE - 5, CURRENT_DATE + 5, NULL, 1, 'C', NULL, NULL, NULL, NULL, NULL),
 (62, 'Gestor', CURRENT_DATE - 5, CURRENT_DATE + 5, NULL, 1, 'C', NULL, NULL, NULL, NULL, 5),
 (63, 'Autoavaliação 2', CURRENT_DATE - 5, CURRENT_DATE + 5, NULL, 1, 'C', NULL, NULL, NULL, NULL, NULL),
 (64, 'Gestor 2', CURRENT_DATE - 5, CURRENT_DATE + 5, NULL, 1, 'C', NULL, NULL, NULL, NULL, 5);
INSERT INTO TPQDES VALUES (60, 1, 3, 1, 1), (60, 2, 3, 1, 2), (61, 1, 3, 1, 1), (61, 2, 3, 1, 2), (63, 1, 3, 1, 1);
INSERT INTO TPQAVD VALUES (70, 62, 61, 0, LOCALTIMESTAMP), (71, 64, 63, 0, LOCALTIMESTAMP);

INSERT INTO TPQPES (NUPESQ, NUPLA, NOMEPESQ, DTAPLICACAO, TIPOPESQ, OBSERVACAO, CODUSUPESQ, CODPARCPESQ, CODEMPFUNPESQ,
  CODFUNCPESQ) VALUES
 (1, 1, 'Clima usuário', CURRENT_DATE - 2, 'U', NULL, 0, NULL, NULL, NULL),
 (2, 1, 'Clima parceiro', CURRENT_DATE - 1, 'P', NULL, NULL, 1, NULL, NULL),
 (3, 2, 'Satisfação func', DATE '2025-02-15', 'F', NULL, NULL, NULL, 1, 1),
 (20, 63, 'Auto', CURRENT_DATE, 'F', 'auto', NULL, NULL, 1, 1),
 (21, 64, 'Gestor', CURRENT_DATE, 'F', 'gestor', NULL, NULL, 1, 1),
 (22, 63, 'Auto 2', CURRENT_DATE, 'F', NULL, NULL, NULL, 1, 2),
 (23, 64, 'Gestor 2', CURRENT_DATE, 'F', NULL, NULL, NULL, 1, 2);
INSERT INTO TPQRPE (NUPESQ, CODPERG, SEQUENCIA, CODRESP, NOTA) VALUES (1, 1, 1, 1, NULL), (2, 1, 1, 1, 10);

INSERT INTO TMDFMG (CODFILA, EMAIL, TIPOENVIO, STATUS, TENTENVIO, MAXTENTENVIO) VALUES
 (1, 'a@x.com', 'E', 'Enviado com SUCESSO', 1, 3), (2, 'b@x.com', 'E', 'Erro', 3, 3), (3, 'e@x.com', 'E', 'Pendente', 0, 3);
INSERT INTO TPQENV (NUPLA, NUINSTANCIA, CHAVE, CHAVE2, SEQUENCIA, EMAIL, QTDENVIO, DHULTENVIO, RESPONDIDO, CODFILA) VALUES
 (1, 1, 0, 0, 1, 'u@x.com', 1, NULL, 'S', NULL),
 (3, 1, 0, 0, 1, 'u@x.com', 1, NULL, 'N', NULL),
 (40, 1, 0, 0, 1, 'a@x.com', 1, LOCALTIMESTAMP, 'N', 1),
 (40, 1, 0, 0, 2, 'b@x.com', 1, LOCALTIMESTAMP, 'N', 2),
 (40, 1, 0, 0, 3, 'c@x.com', 1, LOCALTIMESTAMP, 'N', NULL),
 (40, 1, 0, 0, 4, 'd@x.com', 0, NULL, 'N', NULL),
 (40, 1, 0, 0, 5, 'e@x.com', 1, LOCALTIMESTAMP, 'N', 3),
 (40, 3, 1, 1, 1, 'f@x.com', 1, LOCALTIMESTAMP, 'S', NULL),
 (50, 1, 0, 0, 1, 'nunca@x.com', 0, NULL, 'N', NULL),
 (50, 1, 0, 0, 2, 'antigo@x.com', 1, LOCALTIMESTAMP - 3, 'N', NULL),
 (50, 1, 0, 0, 3, 'ontem@x.com', 1, LOCALTIMESTAMP - 1, 'N', NULL),
 (50, 1, 0, 0, 4, 'respondeu@x.com', 1, LOCALTIMESTAMP - 3, 'S', NULL),
 (50, 1, 0, 0, 5, 'maximo@x.com', 3, LOCALTIMESTAMP - 3, 'N', NULL),
 (51, 1, 0, 0, 1, 'parado@x.com', 0, NULL, 'N', NULL),
 (41, 1, 0, 0, 1, 'r1@x.com', 0, NULL, 'N', NULL),
 (41, 1, 0, 0, 2, 'r2@x.com', NULL, NULL, 'N', NULL),
 (42, 1, 0, 0, 1, 'x1@x.com', 0, NULL, 'N', NULL),
 (42, 1, 0, 0, 2, 'x2@x.com', 0, NULL, 'N', NULL),
 (42, 1, 0, 0, 3, 'x3@x.com', 0, NULL, 'N', NULL);
