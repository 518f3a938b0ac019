package br.com.meldaria.mgecontab.model.ecd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GeracaoECDService {

    private GeracaoECDBean parametro;

    private NativeSql queTCBISE;
    private NativeSql queInsTCBSAL;
    private NativeSql queReg0007;
    private NativeSql queFiliais;
    private NativeSql queReg0020;
    private NativeSql queMatriz;
    private NativeSql queReg0035;
    private NativeSql queReg0150;
    private NativeSql queReg0180;
    private NativeSql queRegI012;
    private NativeSql queRegI050;
    private NativeSql queRegI051;
    private NativeSql queRegI052;
    private NativeSql queRegI075;
    private NativeSql queRegI100;
    private NativeSql queRegI155;
    private NativeSql queSaldoPeriodo;
    private NativeSql queRegI200;
    private NativeSql queRegI250;
    private NativeSql queRegI355;
    private NativeSql queResultado;
    private NativeSql queTCBCRA;
    private NativeSql queTCBCRAD;
    private NativeSql queRegJ100;
    private NativeSql queRegJ100P;
    private NativeSql queRegJ150;
    private NativeSql queSaldoJ150;
    private NativeSql queSaldoJ150Ant;
    private NativeSql queContas;
    private NativeSql queResultJ150;
    private NativeSql queRegJ200;
    private NativeSql queRegJ210;
    private NativeSql queRegJ210P;
    private NativeSql queRegJ215;
    private NativeSql queRegJ930;
    private NativeSql queRegJ935;

    private ResultSet rs_queDadosEmpresa;

    private Map<Timestamp, DadosSituacaoEspecial> mapSituacoesEspeciais = new TreeMap<>();
    private Map<String, TotalizadorBean> mapTotalRegistros = new TreeMap<>();
    private Map<String, TotalizadorBean> mapTotalRegistros_Z = new TreeMap<>();

    private List<String> listRegistros = new ArrayList<>();
    private List<QueMReg9900Bean> queMReg9900 = new ArrayList<>();
    private List<String> listRegistros_Z = new ArrayList<>();
    private List<QueMReg9900Bean> queMReg9900_Z = new ArrayList<>();
    private List<QueMReg0007Bean> queMReg0007 = new ArrayList<>();

    private BufferedWriter writer;
    private BufferedWriter writer_Z;
    private File folderTemp;
    private File file;
    private File file_Z;

    private boolean existeSituacaoEspecial = false;
    private Integer qtdSituacoesEspeciais = 0;
    private String codIseAuxiliar = "";
    private DynamicVO empresaContabilidadeVO;

    private BigDecimal qtdRegBloco0 = BigDecimal.ZERO;
    private BigDecimal qtdRegBloco0_Z = BigDecimal.ZERO;
    private BigDecimal qtdRegBlocoI = BigDecimal.ZERO;
    private BigDecimal qtdRegBlocoI_Z = BigDecimal.ZERO;
    private BigDecimal qtdRegBlocoJ = BigDecimal.ZERO;
    private BigDecimal qtdRegBlocoJ_Z = BigDecimal.ZERO;

    private BigDecimal qtdTotReg = BigDecimal.ZERO;
    private BigDecimal qtdTotReg_Z = BigDecimal.ZERO;

    private Timestamp dtRefInicial;
    private Timestamp dtRefFinal;

    private static final SimpleDateFormat FORMAT_DATE_DD_MM_YYYY = new SimpleDateFormat("dd/MM/yyyy");

    private void gerarArquivo() throws Exception {
        String mensagemDeConclusao = "Foram gerados os seguintes arquivos:\n";

        try {
            // Entries come out of the TreeMap in ascending start date, and each one produces a
            // separate file. Because parametro is overwritten on every pass, its dates afterwards
            // belong to the last period, and the summary below reports that period.
            for (Map.Entry<Timestamp, DadosSituacaoEspecial> map : mapSituacoesEspeciais.entrySet()) {

                BackgroundProcess.getInstance().isCanceledProcess();

                // Only the per-period totals are reset, so the 9900 counts of one period do not
                // carry into the next.
                this.clearMapsAndLists();

                parametro.setDtInicial(map.getKey());
                parametro.setDtFinal(map.getValue().getDtMov());

                codIseAuxiliar = getCodIseForECD(map.getValue().getCodIse());
                existeSituacaoEspecial = StringUtils.isNotEmpty(codIseAuxiliar);

                // Normalised to the first day of the month at the start of the day. For example,
                // 15/03 10:30 becomes 01/03 00:00.
                dtRefInicial = TimeUtils.getInicioPeriodo(TimeUtils.getInicioPeriodo(parametro.getDtInicial(), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA);
                dtRefFinal = TimeUtils.getInicioPeriodo(TimeUtils.getInicioPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA);

                gerarBlocos();

                String mensagem = "";

                if (existeSituacaoEspecial) {
                    mensagemDeConclusao += "Período: " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtInicial()) + " a " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtFinal()) + " para a situação especial " + codIseAuxiliar + "\n";

                    if (qtdSituacoesEspeciais != 0) {
                        mensagem = "Gerado arquivo para situação especial. Data: " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtFinal());
                    }

                    // Counts down once per period that has a special situation. The progress
                    // message is set only while the counter is not zero.
                    qtdSituacoesEspeciais--;
                }

                BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
                BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
            }

            String nomeArquivoCompactado = gerarArquivoUnico();

            if (StringUtils.isNotEmpty(mensagemDeConclusao)) {
                mensagemDeConclusao += "Período: " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtInicial()) + " a " + FORMAT_DATE_DD_MM_YYYY.format(parametro.getDtFinal()) + "\n";
                mensagemDeConclusao += "\nArquivo " + nomeArquivoCompactado + " gerado com sucesso!";
            } else {
                mensagemDeConclusao = "Arquivo " + nomeArquivoCompactado + " gerado com sucesso!";
            }

            BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagemDeConclusao);
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagemDeConclusao);

        } catch (Exception e) {
            deletarFolderTemporario();
            throw e;
        } finally {
            closeNativeSql();
            closeResultSet();
        }
    }

    private void deletarFolderTemporario() throws Exception {
        if (folderTemp != null) {
            // Files are deleted first because a directory can only be deleted once it is empty.
            // Only one level is walked.
            for (File file : folderTemp.listFiles()) {
                file.delete();
            }
            folderTemp.delete();
        }
    }

    private void clearMapsAndLists() throws Exception {
        mapTotalRegistros.clear();
        queMReg9900.clear();
    }

    private void clearMapsAndListsZ() throws Exception {
        mapTotalRegistros_Z.clear();
        queMReg9900_Z.clear();
    }

    private void closeNativeSql() throws Exception {
        NativeSql.releaseResources(queTCBISE);
        NativeSql.releaseResources(queInsTCBSAL);
        NativeSql.releaseResources(queReg0007);
        NativeSql.releaseResources(queFiliais);
        NativeSql.releaseResources(queMatriz);
        NativeSql.releaseResources(queReg0020);
        NativeSql.releaseResources(queReg0035);
        NativeSql.releaseResources(queReg0150);
        NativeSql.releaseResources(queReg0180);
        NativeSql.releaseResources(queRegI012);
        NativeSql.releaseResources(queRegI050);
        NativeSql.releaseResources(queRegI051);
        NativeSql.releaseResources(queRegI052);
        NativeSql.releaseResources(queRegI075);
        NativeSql.releaseResources(queRegI100);
        NativeSql.releaseResources(queRegI155);
        NativeSql.releaseResources(queSaldoPeriodo);
        NativeSql.releaseResources(queRegI200);
        NativeSql.releaseResources(queRegI250);
        NativeSql.releaseResources(queRegI355);
        NativeSql.releaseResources(queResultado);
        NativeSql.releaseResources(queTCBCRA);
        NativeSql.releaseResources(queTCBCRAD);
        NativeSql.releaseResources(queRegJ100);
        NativeSql.releaseResources(queRegJ100P);
        NativeSql.releaseResources(queRegJ150);
        NativeSql.releaseResources(queSaldoJ150);
        NativeSql.releaseResources(queSaldoJ150Ant);
        NativeSql.releaseResources(queContas);
        NativeSql.releaseResources(queResultJ150);
        NativeSql.releaseResources(queRegJ200);
        NativeSql.releaseResources(queRegJ210);
        NativeSql.releaseResources(queRegJ210P);
        NativeSql.releaseResources(queRegJ215);
        NativeSql.releaseResources(queRegJ930);
        NativeSql.releaseResources(queRegJ935);
    }

    private void closeResultSet() throws Exception {
        JdbcUtils.closeResultSet(rs_queDadosEmpresa);
    }

    private void gerarBlocos() throws Exception {
        BigDecimal qtdTotal = BigDecimal.ZERO;

        try {
            writer = new BufferedWriter(new FileWriter(createFile(".txt", false)));

            atualizarSaldos();

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0...");
            gerarBloco0(listRegistros, queMReg9900, false);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco I...");
            gerarBlocoI(listRegistros, queMReg9900, false);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco J...");
            gerarBlocoJ(listRegistros, queMReg9900, false);

            qtdTotReg = qtdRegBloco0.add(qtdRegBlocoI).add(qtdRegBlocoJ);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 9...");
            qtdTotal = gerarBloco9(listRegistros, queMReg9900, false);
        } finally {
            writer.flush();
            writer.close();
        }
        // I030 and J900 are rewritten only after the writer is closed, because the rewrite rereads
        // the finished file. They need the grand total, which is known only once block 9 has been
        // generated.
        if (blocoMarcado("9") && registroMarcado("I030", listRegistros) && registroMarcado("J900", listRegistros)) {
            atualizarRegistros(file, qtdTotal);
        }
    }

    /**
     * Switches the bookkeeping form to "Z" for the whole run, so gerarBlocoI emits I500 and totals
     * are keyed under "Z". The finally block restores the caller's form even when a block fails.
     * Balances are not refreshed here; the last gerarBlocos run already did that.
     */
    private String gerarBlocosEscrituracaoZ() throws Exception {
        String formaEscrituracaoCorrente = parametro.getFormaEscrituracao();
        BigDecimal qtdTotal = BigDecimal.ZERO;

        clearMapsAndListsZ();

        try {
            parametro.setFormaEscrituracao("Z");

            writer_Z = new BufferedWriter(new FileWriter(createFile(".txt", true)));


            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0 para o Livro Z...");
            gerarBloco0(listRegistros_Z, queMReg9900_Z, true);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco I para o Livro Z...");
            gerarBlocoI(listRegistros_Z, queMReg9900_Z, true);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco J para o Livro Z...");
            gerarBlocoJ(listRegistros_Z, queMReg9900_Z, true);

            qtdTotReg_Z = qtdRegBloco0_Z.add(qtdRegBlocoI_Z).add(qtdRegBlocoJ_Z);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 9 para o Livro Z...");
            qtdTotal = gerarBloco9(listRegistros_Z, queMReg9900_Z, true);
        } finally {
            writer_Z.flush();
            writer_Z.close();
            parametro.setFormaEscrituracao(formaEscrituracaoCorrente);
        }
        if (blocoMarcado("9") && registroMarcado("I030", listRegistros_Z)
                && registroMarcado("J900", listRegistros_Z)) {
            atualizarRegistros(file_Z, qtdTotal);
        }

        // The hash is taken only after the I030/J900 rewrite, so it matches the bytes that are
        // finally left on disk.
        return getHashFromFile(file_Z);
    }

    private void atualizarRegistros(File file, BigDecimal qtdTotReg) throws Exception {
        // Each line is copied to a sibling file, and that copy then replaces the original. Any
        // previous copy is recreated empty.
        BufferedReader reader = null;
        BufferedWriter writer = null;

        File newFile = new File(folderTemp, file.getName().replace(".txt", "_NovoArquivo.txt"));

        if (newFile.exists()) {
            newFile.delete();
            newFile.createNewFile();
        } else if (!newFile.exists()) {
            newFile.createNewFile();
        }

        String fileLine;

        try {
            reader = new BufferedReader(new FileReader(file));
            writer = new BufferedWriter(new FileWriter(newFile));

            while ((fileLine = reader.readLine()) != null) {
                // Only lines that begin with the tag are changed. The leading tag is replaced by
                // the text built from the grand total.
                if (fileLine.startsWith("|I030|")) {
                    fileLine = fileLine.replace("|I030|", atualizarRegistroI030(qtdTotReg));
                } else if (fileLine.startsWith("|J900|")) {
                    fileLine = fileLine.replace("|J900|", atualizarRegistroJ900(qtdTotReg));
                }

                writer.write(fileLine);
                // Every line is rewritten with CRLF, whatever terminator the original used.
                writer.write("\r\n");
            }
        } finally {
            if (reader != null) {
                reader.close();
            }

            if (writer != null) {
                writer.flush();
                writer.close();
            }

            // The original is deleted and the copy renamed into its place whether or not the copy
            // succeeded.
            file.delete();
            newFile.renameTo(file);
        }
    }

    private String getHashFromFile(File file) throws Exception {
        FileInputStream inputStream = null;
        String result = "";

        try {
            inputStream = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("SHA1");

            FileChannel channel = inputStream.getChannel();
            // The file is read in 4096-byte chunks. flip exposes the bytes just read to the
            // digest, and clear readies the buffer for the next read. An empty file yields the
            // SHA-1 of empty input.
            ByteBuffer buff = ByteBuffer.allocate(4096);
            while (channel.read(buff) != -1) {
                buff.flip();
                md.update(buff);
                buff.clear();
            }

            result = StringUtils.toHexString(md.digest());

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        return result;
    }

    private void atualizarSaldos() throws Exception {
        Timestamp dtReferencia = null;

        // Balances are rebuilt from the later of the company's REFERENCIA and the start date.
        // Earlier months are left as they are.
        if (empresaContabilidadeVO.asTimestamp("REFERENCIA") != null
                && TimeUtils.compareOnlyDates(empresaContabilidadeVO.asTimestamp("REFERENCIA"), parametro.getDtInicial()) > 0) {
            dtReferencia = empresaContabilidadeVO.asTimestamp("REFERENCIA");
        } else {
            dtReferencia = parametro.getDtInicial();
        }

        // The end date itself is excluded. If the starting reference is not before dtFinal,
        // nothing is inserted.
        while (TimeUtils.compareOnlyDates(dtReferencia, parametro.getDtFinal()) < 0) {

            BackgroundProcess.getInstance().isCanceledProcess();

            queInsTCBSAL.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queInsTCBSAL.setNamedParameter("REFERENCIA", dtReferencia);
            queInsTCBSAL.executeUpdate();

            dtReferencia = new Timestamp(TimeUtils.add(dtReferencia.getTime(), 1, 2));
        }
    }

    private void gerarBloco0(List<String> listRegistros, List<QueMReg9900Bean> queMReg9900, boolean isGeracaoZ)
            throws Exception {

        if (!blocoMarcado("0")) {
            return;
        }

        // The fixed records of block 0, including 0990 itself, are counted before anything is
        // written. This lets totalizarBloco include them when 0990 is emitted at the end of the
        // block.
        if (registroMarcado("0000", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "0000", BigDecimal.ONE);
        }

        if (registroMarcado("0001", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "0001", BigDecimal.ONE);
        }

        // 0007 is processed first so that its count (the size of queMReg0007) can be registered
        // before the record is generated.
        if (registroMarcado("0007", listRegistros)) {
            processarRegistro0007();

            totalizarRegistro(parametro.getFormaEscrituracao(), "0007", BigDecimal.valueOf(queMReg0007.size()));
        }

        if (registroMarcado("0990", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "0990", BigDecimal.ONE);
        }

        if (registroMarcado("0000", listRegistros)) {
            gerarRegistro0000();
        }

        if (registroMarcado("0001", listRegistros)) {
            gerarRegistro0001();
        }

        if (registroMarcado("0007", listRegistros)) {
            gerarRegistro0007();
            // The list is cleared after writing so that the next run (the next period or the Z
            // book) does not repeat these entries.
            queMReg0007.clear();
        }

        if (registroMarcado("0020", listRegistros)) {
            gerarRegistro0020();
        }

        if (registroMarcado("0035", listRegistros)) {
            gerarRegistro0035();
        }

        if (registroMarcado("0150", listRegistros)) {
            gerarRegistro0150(listRegistros);
        }

        // Totals are taken only after every record of the block has been generated, and the result
        // goes into the 0990 line.
        BigDecimal qtd = totalizarBloco(parametro.getFormaEscrituracao(), "0", queMReg9900);

        if (registroMarcado("0990", listRegistros)) {
            gerarTotalizador("0990", qtd);
        }

        // The count is stored per book so that the normal and Z grand totals never mix.
        if (isGeracaoZ) {
            qtdRegBloco0_Z = qtd;
        } else {
            qtdRegBloco0 = qtd;
        }
    }

    private void gerarBlocoI(List<String> listRegistros, List<QueMReg9900Bean> queMReg9900, boolean isGeracaoZ)
            throws Exception {

        if (!blocoMarcado("I")) {
            return;
        }

        if (registroMarcado("I001", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "I001", BigDecimal.ONE);
        }

        if (registroMarcado("I990", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "I990", BigDecimal.ONE);
        }

        if (registroMarcado("I010", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "I010", BigDecimal.ONE);

            // I030 is counted only when I010 is marked, matching where it is generated below.
            if (registroMarcado("I030", listRegistros)) {
                totalizarRegistro(parametro.getFormaEscrituracao(), "I030", BigDecimal.ONE);
            }
        }

        if (registroMarcado("I001", listRegistros)) {
            gerarRegistroI001();
        }

        if (registroMarcado("I010", listRegistros)) {
            gerarRegistroI010();

            if (registroMarcado("I012", listRegistros)) {
                gerarRegistroI012(listRegistros);
            }

            if (registroMarcado("I030", listRegistros)) {
                gerarRegistroI030();
            }

            if (registroMarcado("I050", listRegistros)) {
                gerarRegistroI050(listRegistros);
            }

            if (registroMarcado("I075", listRegistros)) {
                gerarRegistroI075();
            }

            // I100 also requires the company to use cost centres, meaning UTILCENCUS equals "S".
            if (registroMarcado("I100", listRegistros) && "S".equals(empresaContabilidadeVO.asString("UTILCENCUS"))) {
                gerarRegistroI100();
            }

            if (registroMarcado("I150", listRegistros)) {
                calcularRegistroI150(listRegistros);
            }

            if (registroMarcado("I200", listRegistros)) {
                gerarRegistroI200(listRegistros);
            }

            if (registroMarcado("I350", listRegistros)) {
                gerarRegistroI350(listRegistros);
            }
        }

        // I500 is produced only for form "Z" and is counted after generation, unlike
        // I001/I990/I010/I030, which are counted in advance.
        if ("Z".equals(parametro.getFormaEscrituracao()) && registroMarcado("I500", listRegistros)) {
            gerarRegistroI500(listRegistros);
            totalizarRegistro(parametro.getFormaEscrituracao(), "I500", BigDecimal.ONE);
        }

        BigDecimal qtd = totalizarBloco(parametro.getFormaEscrituracao(), "I", queMReg9900);

        if (registroMarcado("I990", listRegistros)) {
            gerarTotalizador("I990", qtd);
        }

        if (isGeracaoZ) {
            qtdRegBlocoI_Z = qtd;
        } else {
            qtdRegBlocoI = qtd;
        }

    }
}
