/*
 * Starts a batch import of an uploaded file as a background job. importarLote reads its options
 * from attributes of the config element and takes the upload from the parent HTTP session under
 * the key chaveSessao. It copies the upload's bytes into the request's temp folder, then checks
 * the extension against tipoArquivo and, for type D, checks the delimiter. Next it fills an
 * ImportacaoDeLoteBean, creates an .error file through createFile, registers an
 * ImportacaoDeLoteProcess under a new id with BackgroundProcess, and returns that id in the
 * response body. Exceptions are passed to MGEModelException.throwMe.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.mgecontab.model.importacao.ImportacaoDeLoteBean;
import br.com.meldaria.mgecontab.model.importacao.ImportacaoDeLoteProcess;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jdom.Element;

public class ImportacaoDeLoteSPBean
        implements SessionBean {
    /**
     * Container context stored by setSessionContext.
     */
    private SessionContext context;
    /**
     * Produces the ddMMyyyy stamp that createFile puts into the error file name.
     */
    private SimpleDateFormat formato = new SimpleDateFormat("ddMMyyyy");
    /**
     * Base folder. Unlike the ECF service, createFile appends the process type without
     * lower-casing it, which gives Contabilidade/ImportacaoLote.
     */
    private static final String PATH_BASE = "Contabilidade/";

    public void importarLote(ServiceContext ctx) throws MGEModelException {
        try {
            // Options arrive as attributes of config, not as child elements as in the ECF service.
            Element config = ctx.getRequestBody().getChild("config");

            String chaveSessao = XMLUtils.getAttributeAsString(config, "chaveSessao");
            BigDecimal codEmpresa = XMLUtils.getAttributeAsBigDecimal(config, "codEmpresa");
            String descrEmpresa = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(config, "descrEmpresa"));
            String tipoArquivo = XMLUtils.getAttributeAsString(config, "tipoArquivo");
            boolean lancamentoNormal = XMLUtils.getAttributeAsBoolean(config, "lancamentoNormal");
            boolean addLancEmLotesExistentes = XMLUtils.getAttributeAsBoolean(config, "addLancamentosEmLotesExistentes");
            // The reference and the batch number are read with the OrZero getters, unlike
            // codEmpresa above.
            BigDecimal referencia = XMLUtils.getAttributeAsBigDecimalOrZero(config, "referencia");
            BigDecimal numLote = XMLUtils.getAttributeAsBigDecimalOrZero(config, "numLote");
            String delimitador = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(config, "delimitador"));
            HttpSession session = ctx.getHttpRequest().getSession();
            // The upload is looked up in the session returned by getSessaoPai, not in the
            // request's own session.
            session = MGESession.getSessaoPai(session);

            FileItem file = (FileItem) session.getAttribute(chaveSessao);
            // If no upload is stored under the given key, the import stops here.
            if (file == null) {
                throw new Exception("Arquivo não encontrado.");
            }

            if (!(file instanceof FileItem)) {
                throw new Exception("Erro interno: Arquivo na sessão não é um FileItem.");
            }
            byte[] conteudo = file.get();
            File arquivo = new File(ctx.getTempFolder(), FilenameUtils.getName(file.getName()));
            FileUtils.writeByteArrayToFile(arquivo, conteudo);

            // Validation runs on the copied file's name, after its bytes have already been
            // written.
            validarExtensaoArquivo(arquivo.getName(), tipoArquivo);
            // Only type D needs a delimiter; for other types the delimiter is stored without being
            // checked.
            if ("D".equals(tipoArquivo)) {
                validarDelimitador(delimitador);
            }

            ImportacaoDeLoteBean importacaoLoteBean = new ImportacaoDeLoteBean();
            importacaoLoteBean.setCodEmpresa(codEmpresa);
            importacaoLoteBean.setDescEmpresa(descrEmpresa);
            importacaoLoteBean.setTipoArquivo(tipoArquivo);
            importacaoLoteBean.setLancamentoNormal(lancamentoNormal);
            importacaoLoteBean.setAddLancamentoEmLotesExistentes(addLancEmLotesExistentes);
            importacaoLoteBean.setReferencia(referencia);
            importacaoLoteBean.setNumLote(numLote);
            importacaoLoteBean.setDelimitador(delimitador);
            // Both codUsuario and userId receive the caller's user id.
            importacaoLoteBean.setCodUsuario(ctx.getAutentication().getUserID());
            importacaoLoteBean.setFileUpload(arquivo);
            importacaoLoteBean.setUserId(ctx.getAutentication().getUserID());
            importacaoLoteBean.setNomeUsu(ctx.getAutentication().getName());
            // The type is set before createFile runs, because createFile uses it for both the
            // folder and the file name.
            importacaoLoteBean.setType("ImportacaoLote");
            String idProc = UIDGenerator.getNextID().toUpperCase();

            // Only an error file is created here; the data comes from the uploaded file set above.
            File fileError = createFile(importacaoLoteBean, idProc, ".error");

            importacaoLoteBean.setFileError(fileError);

            // The process is registered under the same idProc that names the error file and that
            // is returned below.
            BackgroundProcess.getInstance().addProcess(new ImportacaoDeLoteProcess(importacaoLoteBean), importacaoLoteBean, "ImportacaoLote", idProc);

            ctx.getBodyElement().addContent(idProc);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Types T and D require a .txt name; any other tipoArquivo, null included, requires .xml. find
     * needs at least one non-space character directly before an extension at the end of the name:
     * lote.TXT passes, .txt and lote.csv fail, and "meu lote.txt" passes because find matches
     * lote.txt.
     */
    private void validarExtensaoArquivo(String nomeArquivo, String tipoArquivo) throws Exception {
        String NOME_PATTERN_TXT = "([^\\s]+(\\.(?i)(txt))$)";
        String NOME_PATTERN_XML = "([^\\s]+(\\.(?i)(xml))$)";

        Pattern p = null;
        Matcher m = null;

        if (Arrays.asList(new String[]{"T", "D"}).contains(tipoArquivo)) {
            // Pattern.CASE_INSENSITIVE together with the inline (?i): "LOTE.TxT" also
            // passes.
            p = Pattern.compile(NOME_PATTERN_TXT, Pattern.CASE_INSENSITIVE);
            m = p.matcher(nomeArquivo);
            if (!m.find())
                throw new Exception("O arquivo " + StringUtils.trim(nomeArquivo) + " não possui extensão (txt).");
        } else {
            p = Pattern.compile(NOME_PATTERN_XML, Pattern.CASE_INSENSITIVE);
            m = p.matcher(nomeArquivo);
            if (!m.find()) {
                throw new Exception("O arquivo " + StringUtils.trim(nomeArquivo) + " não possui extensão (xml).");
            }
        }
    }

    /**
     * Rejects an empty delimiter and one whose first character is a letter or digit. Only that
     * first character is checked, so ";" and ";x" pass while "x;" fails.
     */
    private void validarDelimitador(String delimitador) throws Exception {
        if (StringUtils.isEmpty(delimitador)) {
            throw new Exception("Para o Tipo de Arquivo 'Texto Extensão c/ Delimitador' é necessário informar um delimitador.");
        }
        if (Character.isLetterOrDigit(delimitador.charAt(0)))
            throw new Exception("É necessário utilizar apenas caracteres especiais como delimitadores, pois 'Letras' ou 'Números' poderão gerar inconsistências por se confundirem com os valores e descrições dentro do arquivo.");
    }

    /**
     * Uses the same naming as the ECF service but keeps the type's case, giving
     * ImportacaoLote_<codEmpresa>_<ddMMyyyy>_<idProc>.error inside Contabilidade/ImportacaoLote.
     */
    private File createFile(DefaultProcessInfo info, String idProc, String extensao) throws IOException {
        File folder = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE + info.getType());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, info.getType() + "_" + info.getCodEmpresa() + "_" + formato.format(TimeUtils.getNow()) + "_" + idProc + extensao);
        // An existing file with the same name is deleted and then created again.
        if (file.exists()) {
            file.delete();
            file.createNewFile();
        } else if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    /**
     * Lifecycle callbacks that do nothing; ImportacaoDeLoteSPSession reaches them through super.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
