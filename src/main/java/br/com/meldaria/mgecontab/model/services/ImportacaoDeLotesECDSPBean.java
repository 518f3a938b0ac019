/*
 * Starts an ECD batch import as a background job. importarLote opens a Jape session and a JDBC
 * session, reads options from attributes of the params element, and takes the upload from the
 * parent HTTP session. It writes the upload to the temp folder and accepts only .txt names. It
 * then fills an ImportacaoDeLotesECDBean, including the process id, registers an
 * ImportacaoDeLotesECDProcess with BackgroundProcess, and returns the id in the response body.
 * Both sessions are closed in finally.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgecontab.model.importacao.ImportacaoDeLotesECDBean;
import br.com.meldaria.mgecontab.model.importacao.ImportacaoDeLotesECDProcess;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jdom.Element;

public class ImportacaoDeLotesECDSPBean extends BaseSPBean
        implements SessionBean {

    public void importarLote(ServiceContext ctx) throws MGEModelException {
        // Declared outside the try block so that finally can reach both handles whichever step
        // throws.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            // The Jape session is opened before the facade's JDBC wrapper, and finally closes them
            // in the reverse order.
            jdbc.openSession();

            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            String chaveSessao = XMLUtils.getAttributeAsString(parametros, "CHAVESESSAO");
            // The company code is read with the OrZero getter, unlike the plain BigDecimal read in
            // ImportacaoDeLoteSPBean.
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "CODEMP");
            String descrEmpresa = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parametros, "DESCREMPRESA"));
            boolean substituirLotesExistentes = XMLUtils.getAttributeAsBoolean(parametros, "SUBSTITUIRLOTES");
            boolean importarCodigoHistorico = XMLUtils.getAttributeAsBoolean(parametros, "IMPORTARCODIGOHISTORICO");
            HttpSession session = ctx.getHttpRequest().getSession();
            // The upload is looked up in the session returned by getSessaoPai, not in the
            // request's own session.
            session = MGESession.getSessaoPai(session);

            FileItem file = (FileItem) session.getAttribute(chaveSessao);
            if (file == null) {
                throw new Exception("Arquivo não encontrado.");
            }

            if (!(file instanceof FileItem)) {
                throw new Exception("Erro interno: Arquivo na sessão não é um FileItem.");
            }
            byte[] conteudo = file.get();
            // FilenameUtils.getName keeps only the last path segment of the client-supplied name.
            File arquivo = new File(ctx.getTempFolder(), FilenameUtils.getName(file.getName()));
            FileUtils.writeByteArrayToFile(arquivo, conteudo);

            // Only .txt is accepted; this service has no file-type option.
            validarExtensaoArquivo(arquivo.getName());

            ImportacaoDeLotesECDBean importacaoDeLotesECDBean = new ImportacaoDeLotesECDBean();
            importacaoDeLotesECDBean.setCodEmpresa(codEmp);
            importacaoDeLotesECDBean.setDescEmpresa(descrEmpresa);
            importacaoDeLotesECDBean.setSubstituirLotes(substituirLotesExistentes);
            importacaoDeLotesECDBean.setImportarCodigoHistorico(importarCodigoHistorico);
            importacaoDeLotesECDBean.setFileUpload(arquivo);
            importacaoDeLotesECDBean.setUserId(ctx.getAutentication().getUserID());
            importacaoDeLotesECDBean.setNomeUsu(ctx.getAutentication().getName());
            importacaoDeLotesECDBean.setType("ImportacaoLoteECD");
            String idProc = UIDGenerator.getNextID().toUpperCase();
            // The id is stored on the bean itself; this service creates no error file.
            importacaoDeLotesECDBean.setIdProc(idProc);
            // The process is registered under idProc with type ImportacaoLoteECD, the same type
            // set on the bean.
            BackgroundProcess.getInstance().addProcess(new ImportacaoDeLotesECDProcess(importacaoDeLotesECDBean), importacaoDeLotesECDBean, "ImportacaoLoteECD", idProc);
            ctx.getBodyElement().addContent(idProc);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // Runs on success and on failure alike, after throwMe.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Same test as the T and D case of ImportacaoDeLoteSPBean: a non-space character must precede
     * a case-insensitive .txt at the end of the name, so lote.txt passes and lote.xml fails.
     */
    private void validarExtensaoArquivo(String nomeArquivo) throws Exception {
        String NOME_PATTERN_TXT = "([^\\s]+(\\.(?i)(txt))$)";

        Pattern p = null;
        Matcher m = null;

        p = Pattern.compile(NOME_PATTERN_TXT, Pattern.CASE_INSENSITIVE);
        m = p.matcher(nomeArquivo);
        if (!m.find())
            throw new Exception("O arquivo " + StringUtils.trim(nomeArquivo) + " não possui extensão (txt).");
    }
}
