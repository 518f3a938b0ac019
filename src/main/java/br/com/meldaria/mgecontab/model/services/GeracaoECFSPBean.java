/*
 * Accepts an ECF generation request and hands the work to a background process. gerarArquivo
 * copies the children of the params element and the caller's identity into a GeracaoECFBean. It
 * reserves an output .txt file and an .error file through createFile, registers an ECFProcess
 * under a new upper-cased id with BackgroundProcess, and writes that id into the response body.
 * Any exception is passed to MGEModelException.throwMe.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.mgecontab.model.ecf.GeracaoECFBean;
import br.com.meldaria.mgecontab.model.ecf.process.ECFProcess;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class GeracaoECFSPBean
        extends BaseSPBean implements SessionBean {
    /**
     * Day, month and four-digit year with no separators, so createFile puts an eight-digit stamp
     * into each file name.
     */
    private SimpleDateFormat formato = new SimpleDateFormat("ddMMyyyy");

    /**
     * Folder under the repository base that createFile extends with the lower-cased process type,
     * which gives Contabilidade/ecf for this service.
     */
    private static final String PATH_BASE = "Contabilidade/";
    /**
     * Name of the request child that holds the parameters; the constants below name its children.
     */
    private static final String RAIZ = "params";
    private static final String EMPRESA = "CODEMP";
    private static final String DESC_EMPRESA = "DESCREMPRESA";
    private static final String DATA_INICIAL = "DTINICIAL";
    private static final String DATA_FINAL = "DTFINAL";
    private static final String USA_CONFIG_BLOCO = "USACONFIGBLOCO";
    private static final String TIPO_ECF = "TIPOECF";
    private static final String NUMERO_RECIBO = "NUMERORECIBO";
    private static final String INDICADOR_SITUACAO = "INDICADORSITUACAO";
    private static final String PERCENTUAL_PATRIMONIO = "PERCENTUALPATRIMONIO";
    private static final String VERSAO_LAYOUT = "VERSAOLAYOUT";

    public void gerarArquivo(ServiceContext ctx) throws MGEModelException {
        try {
            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);

            GeracaoECFBean geracaoECFBean = new GeracaoECFBean();

            // The processing time is the moment the request arrives, not the moment the background
            // run starts.
            geracaoECFBean.setDtProcessamento(new Timestamp((new Date()).getTime()));
            geracaoECFBean.setCodEmpresa(XMLUtils.getContentChildAsBigDecimal(parametros, EMPRESA));
            geracaoECFBean.setDescEmpresa(XMLUtils.getContentChildAsString(parametros, DESC_EMPRESA));
            geracaoECFBean.setDtInicial(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_INICIAL));
            geracaoECFBean.setDtFinal(XMLUtils.getContentChildAsTimeStamp(parametros, DATA_FINAL));
            geracaoECFBean.setUsaConfigBloco(XMLUtils.getContentChildAsBoolean(parametros, USA_CONFIG_BLOCO));
            // Optional text parameters pass through getNullAsEmpty, and the percentage passes
            // through getValueOrZero, before they reach the bean.
            geracaoECFBean.setTipoECF(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, TIPO_ECF)));
            geracaoECFBean.setNumeroRecibo(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, NUMERO_RECIBO)));
            geracaoECFBean.setIndicadorSituacao(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, INDICADOR_SITUACAO)));
            geracaoECFBean.setPercentualPatrimonio(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, PERCENTUAL_PATRIMONIO)));
            geracaoECFBean.setVersaoLayout(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, VERSAO_LAYOUT)));

            geracaoECFBean.setUserId(ctx.getAutentication().getUserID());
            geracaoECFBean.setNomeUsu(ctx.getAutentication().getName());
            // The type must be set before createFile runs, because createFile reads it for both
            // the folder and the file name.
            geracaoECFBean.setType("ECF");

            // One id ties together the registered process, both file names and the value returned
            // to the caller.
            String idProc = UIDGenerator.getNextID().toUpperCase();

            File file = createFile(geracaoECFBean, idProc, ".txt");
            File fileError = createFile(geracaoECFBean, idProc, ".error");
            geracaoECFBean.setFile(file);
            geracaoECFBean.setFileError(fileError);

            // The method returns once the process is registered; the caller receives only idProc.
            BackgroundProcess.getInstance().addProcess(new ECFProcess(geracaoECFBean), geracaoECFBean, "ECF", idProc);
            ctx.getBodyElement().addContent(idProc);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Builds <base>/Contabilidade/<type
     * lower-cased>/<type>_<codEmpresa>_<ddMMyyyy>_<idProc><extensao>, creating missing folders
     * first. For company 3 and ".error" the name is ECF_3_, then eight date digits, then _, the id
     * and .error.
     */
    private File createFile(DefaultProcessInfo info, String idProc, String extensao) throws IOException {
        File folder = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE + info.getType().toLowerCase());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // A null company code is concatenated as the text "null".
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
     * Stores the container context in the field inherited from BaseSPBean.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
