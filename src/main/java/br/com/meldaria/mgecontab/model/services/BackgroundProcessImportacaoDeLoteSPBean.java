/*
 * Answers status queries for background import processes of one type, combining processes still
 * running in memory with finished ones stored as Processo records into one XML reply.
 * getStatusProcess first describes the requested IDPROC, taking it from BackgroundProcess's
 * running map when present and otherwise from the newest Processo row with that id. It then
 * appends a processos list built by the two buildList overloads, running entries first and stored
 * rows after. The preencheDadosImportacaoDeLoteECD overloads add the layout version and period
 * fields parsed from each process's PARAMS XML. finalizarProcesso cancels one process and
 * excluirProcessos deletes old stored rows; on failure both mark the container transaction
 * rollback-only through the stored SessionContext.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

public class BackgroundProcessImportacaoDeLoteSPBean implements SessionBean {
	/**
	 * Container context stored by setSessionContext; throwsMGEExceptionRollingBack needs it to
	 * mark the transaction rollback-only, so it must be set before finalizarProcesso or
	 * excluirProcessos can fail.
	 */
	private SessionContext ctx;
    /**
     * Display labels for the status field: EXECUCAO is used for processes read from
     * BackgroundProcess's running map (statusLabel X), and the others are chosen from the stored
     * STATUS code.
     */
    private static final String EXECUCAO = "Em Execução";
    private static final String FINALIZADO = "Finalizado";
    private static final String CANCELADO = "Cancelado";
    private static final String ERRO = "Erro";
    
	/**
	 * Day-first timestamp with seconds, shared by every method for dhExecIni, dhExecFim and
	 * dataImportacao.
	 */
	private SimpleDateFormat dataHoraFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Compact eight-digit day, month, year form without separators, used only for
	 * dataProcessamento.
	 */
	private SimpleDateFormat dataFormatArquivo = new SimpleDateFormat("ddMMyyyy");

    public BackgroundProcessImportacaoDeLoteSPBean() {  
    }  
  
    public void ejbCreate() throws CreateException {  
    }  

    public void ejbActivate() throws EJBException, RemoteException {  
    }  

    public void ejbPassivate() throws EJBException, RemoteException {  
    }  

    public void ejbRemove() throws EJBException, RemoteException {  
    }

	/**
	 * Expects a criterio child with TIPO and IDPROC attributes, and a missing one makes the
	 * required-attribute read fail. Any exception is rethrown as MGEModelException, and the Jape
	 * session is still closed in finally. The reply is a single statusProcess element appended to
	 * the response body.
	 */
	public void getStatusProcess(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			// The session is opened before any facade or finder use, and finally always closes it
			// even when the request is malformed.
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"criterio");

			String tipo = XMLUtils.getRequiredAttributeAsString(criterio,
					"TIPO");

			String idProc = XMLUtils.getRequiredAttributeAsString(criterio,
					"IDPROC");

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element statusProcessEl = new Element("statusProcess");

			// A non-null status means the process is still registered as running in memory; null
			// sends the lookup to the stored Processo table instead.
			BackgroundProcess.ProcessStatus status = BackgroundProcess.getInstance().getStatus(
					idProc);

			if (status != null) {
				String resultado;
				// Prefers the live progress message; when it is null or empty, the final result
				// message is reported instead.
				if (status.info.getProgressMsg() != null
						&& !"".equals(status.info.getProgressMsg())) {
					resultado = status.info.getProgressMsg();
				} else {
					resultado = status.info.getMsgResult();
				}

				XMLUtils.addContentElement(statusProcessEl, "codigo", status.id);
				XMLUtils.addContentElement(statusProcessEl, "usuario",
						status.info.getNomeUsu());
				XMLUtils.addContentElement(statusProcessEl, "resultado",
						resultado);
				XMLUtils.addContentElement(statusProcessEl, "empresa",
						status.info.getCodEmpresa());
				XMLUtils.addContentElement(statusProcessEl, "descEmpresa",
						status.info.getDescEmpresa());
				XMLUtils.addContentElement(statusProcessEl, "codDescEmp",
						status.info.getCodEmpresa() + " - "
								+ status.info.getDescEmpresa());
				XMLUtils.addContentElement(statusProcessEl, "dhExecIni",
						status.info.getDtProcessamento() != null ? dataHoraFormat
								.format(status.info.getDtProcessamento()) : "");
				// A running process has no end time yet, so the current server time is reported as
				// dhExecFim.
				XMLUtils.addContentElement(statusProcessEl, "dhExecFim",
						dataHoraFormat.format(new Date()));
				XMLUtils.addContentElement(statusProcessEl,
						"dataProcessamento",
						status.info.getDtProcessamento() != null ? dataFormatArquivo
								.format(status.info.getDtProcessamento()) : "");
				XMLUtils.addContentElement(statusProcessEl, "dataImportacao",
						status.info.getDtProcessamento() != null ? dataHoraFormat
								.format(status.info.getDtProcessamento()) : "");
				// Elapsed milliseconds from the recorded start to now, formatted by TimeUtils; a
				// process started 90 000 ms ago passes 90 000.
				XMLUtils.addContentElement(statusProcessEl, "tempoExec",
						TimeUtils.milisegundos2HHmmss(System.currentTimeMillis()
								- status.info.getDtProcessamento().getTime()));
				XMLUtils.addContentElement(statusProcessEl, "status",
						EXECUCAO);
				// X is the code this bean uses for running processes, which is why the list query
				// below excludes stored rows with STATUS X.
				XMLUtils.addContentElement(statusProcessEl, "statusLabel", "X");

				if (status.info.getParams() != null
						&& !"".equals(status.info.getParams())) {
					
					XMLUtils.addContentElement(statusProcessEl, "parametros",
							status.info.getParams());
					// The PARAMS string is reparsed here to add versaoLayout, inicioPeriodo and
					// fimPeriodo after the raw parametros field.
					preencheDadosImportacaoDeLoteECD(statusProcessEl,
							status.info.getParams());
				}
			} else {
				// Not running: look the id up among stored Processo rows, with the newest start
				// first.
				FinderWrapper finder = new FinderWrapper("Processo",
						"this.IDPROC = ? ", new Object[] { idProc });

				finder.setOrderBy("this.DHINI DESC");

				Collection<PersistentLocalEntity> processos = dwfFacade
						.findByDynamicFinder(finder);

				if (!processos.isEmpty()) {
					for (PersistentLocalEntity entity : processos) {
						DynamicVO dynamicVO = (DynamicVO) entity
								.getValueObject();

						// Stops at the first matching row, so only the newest row with this IDPROC
						// is described even if several exist.
						if (dynamicVO.asString("IDPROC").equals(idProc)) {
							String statusLabel = dynamicVO.asString("STATUS");

							XMLUtils.addContentElement(statusProcessEl,
									"codigo",
									dynamicVO.asString("IDPROC"));
							
							// MSGRESULT is read as a CLOB; a null value gives an empty resultado.
							XMLUtils.addContentElement(statusProcessEl, "resultado", 
									dynamicVO.asClob("MSGRESULT") != null ? new String(dynamicVO.asClob("MSGRESULT")) : "");
							
							XMLUtils.addContentElement(statusProcessEl, "dhExecIni", 
									dynamicVO.asTimestamp("DHINI") != null ? dataHoraFormat.format(dynamicVO.asTimestamp("DHINI")) : "");
							
							XMLUtils.addContentElement(statusProcessEl, "dhExecFim", 
									dynamicVO.asTimestamp("DHFIM") != null ? dataHoraFormat.format(dynamicVO.asTimestamp("DHFIM")) : "");
							
							XMLUtils.addContentElement(statusProcessEl, "dataProcessamento", 
									dynamicVO.asTimestamp("DHINI") != null ? dataFormatArquivo.format(dynamicVO.asTimestamp("DHINI")) : "");
							
							XMLUtils.addContentElement(statusProcessEl, "dataImportacao", 
									dynamicVO.asTimestamp("DHINI") != null ? dataHoraFormat.format(dynamicVO.asTimestamp("DHINI")) : "");
							
							// Maps the stored code: C becomes Cancelado, E becomes Erro, and any
							// other code, F included, becomes Finalizado.
							XMLUtils.addContentElement(statusProcessEl,
									"status",
									statusLabel.equals("C") ? CANCELADO
											: statusLabel.equals("E") ? ERRO
													: FINALIZADO);
							XMLUtils.addContentElement(statusProcessEl,
									"statusLabel", statusLabel);
							
							preencheDadosImportacaoDeLoteECD(statusProcessEl, dynamicVO.asString("PARAMS"));

							break;
						}
					}
				}
			}
			
			// Collects every process of the requested TIPO: running ones from memory first, then
			// stored rows ordered newest start first.
			Element elementItens = new Element("processos");

			// SE TIPO FOR MESMO FAZ
			buildList(BackgroundProcess.getInstance().getRunningInfo(),
					elementItens, tipo);

			// Excludes rows with STATUS X, the code this bean reports for running processes, which
			// are listed from memory instead.
			FinderWrapper finder = new FinderWrapper("Processo",
					"this.TIPO = ? AND this.STATUS <> 'X' ",
					new Object[] { tipo });

			finder.setOrderBy("this.DHINI DESC");

			Collection<PersistentLocalEntity> processos = dwfFacade
					.findByDynamicFinder(finder);

			buildList(processos, elementItens);

			statusProcessEl.addContent(elementItens);

			// Attached only after the list is complete, so statusProcess carries processos as its
			// last child.
			ctx.getBodyElement().addContent(statusProcessEl);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Adds one processo element for each running entry whose type equals tipo; a null or empty map
	 * adds nothing. When PARAMS is present it is parsed, and the root's parametros child feeds the
	 * ECD period fields. A PARAMS with no such child leaves those fields out.
	 */
	private void buildList(Map<String, BackgroundProcess.ProcessStatus> runningInfo, Element elementItens, String tipo)
			throws Exception {

		if ((runningInfo != null) && (!runningInfo.isEmpty())) {
			for (BackgroundProcess.ProcessStatus processStatus : runningInfo.values()) {

				if (!processStatus.info.getType().equals(tipo))
					continue;

				Element parametros = null;

				if (StringUtils.isNotEmpty(processStatus.info.getParams())) {

					Document params = XMLUtils.buildDocumentFromString(
							processStatus.info.getParams(), true);
					Element config = params.getRootElement();
					parametros = config.getChild("parametros");
				}

				Element processo = new Element("processo");

				XMLUtils.addContentElement(processo, "codigo",
						processStatus.id);

				XMLUtils.addContentElement(processo, "usuario",
						processStatus.info.getNomeUsu());
				XMLUtils.addContentElement(processo, "empresa",
						processStatus.info.getCodEmpresa());
				XMLUtils.addContentElement(processo, "descEmpresa",
						processStatus.info.getDescEmpresa());
				XMLUtils.addContentElement(processo, "codDescEmp",
						processStatus.info.getCodEmpresa() + " - "
								+ processStatus.info.getDescEmpresa());
				XMLUtils.addContentElement(processo, "resultado",
						processStatus.info.getProgressMsg());
				XMLUtils.addContentElement(processo, "dhExecIni",
						processStatus.info.getDtProcessamento() != null ? dataHoraFormat
								.format(processStatus.info.getDtProcessamento())
								: "");
				// dhExecFim and tempoExec both use the current time because the process has not
				// ended.
				XMLUtils.addContentElement(processo, "dhExecFim",
						dataHoraFormat.format(new Date()));
				XMLUtils.addContentElement(processo, "dataProcessamento",
						processStatus.info.getDtProcessamento() != null ? dataFormatArquivo
								.format(processStatus.info.getDtProcessamento())
								: "");
				XMLUtils.addContentElement(processo, "dataImportacao",
						processStatus.info.getDtProcessamento() != null ? dataHoraFormat
								.format(processStatus.info.getDtProcessamento())
								: "");
				XMLUtils.addContentElement(processo, "tempoExec",
						TimeUtils.milisegundos2HHmmss(System.currentTimeMillis()
								- processStatus.info.getDtProcessamento()
										.getTime()));
				XMLUtils.addContentElement(processo, "status",
						EXECUCAO);
				XMLUtils.addContentElement(processo, "statusLabel", "X");
				XMLUtils.addContentElement(processo, "parametros",
						processStatus.info.getParams());
				if (parametros != null) {
					preencheDadosImportacaoDeLoteECD(processo, parametros);
				}

				elementItens.addContent(processo);
			}
		}
	}

	/**
	 * Adds one processo element per stored row, in the collection's order (newest DHINI first from
	 * the caller). Unlike the running-entry overload, empresa, descEmpresa, codDescEmp and usuario
	 * come from the parsed parametros children rather than from process info, and they are written
	 * only when PARAMS holds a parametros element.
	 */
	private void buildList(Collection<PersistentLocalEntity> processos, Element elementItens)
			throws Exception {

		if ((processos != null) && (!processos.isEmpty())) {
			for (PersistentLocalEntity entity : processos) {
				DynamicVO dynamicVO = (DynamicVO) entity.getValueObject();

				Element parametros = null;

				if (StringUtils.isNotEmpty(dynamicVO.asString("PARAMS"))) {

					Document params = XMLUtils.buildDocumentFromString(
							dynamicVO.asString("PARAMS"), true);
					Element config = params.getRootElement();
					parametros = config.getChild("parametros");
				}

				Element processo = new Element("processo");

				XMLUtils.addContentElement(processo, "codigo",
						dynamicVO.asString("IDPROC"));
				
				XMLUtils.addContentElement(processo, "resultado", 
						dynamicVO.asClob("MSGRESULT") != null ? new String(dynamicVO.asClob("MSGRESULT")) : "");
				
				XMLUtils.addContentElement(processo, "dhExecIni", 
						dynamicVO.asTimestamp("DHINI") != null ? dataHoraFormat.format(dynamicVO.asTimestamp("DHINI")) : "");
				XMLUtils.addContentElement(processo, "dhExecFim",
						dynamicVO.asTimestamp("DHFIM") != null ? dataHoraFormat.format(dynamicVO.asTimestamp("DHFIM")) : "");
				
				XMLUtils.addContentElement(processo, "dataProcessamento", 
						dynamicVO.asTimestamp("DHINI") != null ? dataFormatArquivo.format(dynamicVO.asTimestamp("DHINI")) : "");
				
				XMLUtils
						.addContentElement(
								processo,
								"dataImportacao",
								dynamicVO.asTimestamp("DHINI") != null ? dataHoraFormat
										.format(dynamicVO
												.asTimestamp("DHINI"))
										: "");
				// Maps STATUS as X to Em Execução, F to Finalizado and E to Erro; here any other
				// code falls to Cancelado, whereas getStatusProcess reports such codes as
				// Finalizado.
				XMLUtils.addContentElement(
						processo,
						"status",
						(dynamicVO.asString("STATUS").equals("X")) ? EXECUCAO
								: (dynamicVO.getProperty("STATUS").equals("F") ? FINALIZADO
										: (dynamicVO.getProperty("STATUS")
												.equals("E") ? ERRO
												: CANCELADO)));
				XMLUtils.addContentElement(processo, "statusLabel",
						dynamicVO.asString("STATUS"));
				XMLUtils.addContentElement(processo, "parametros",
						dynamicVO.asString("PARAMS"));
				// tempoExec is written only when both ends exist; DHINI 10:00:00 and DHFIM
				// 10:01:30 give a difference of 90 000 ms.
				if (dynamicVO.asTimestamp("DHINI") != null
						&& dynamicVO.asTimestamp("DHFIM") != null) {
					XMLUtils.addContentElement(
							processo,
							"tempoExec",
							TimeUtils.milisegundos2HHmmss(dynamicVO
									.asTimestamp("DHFIM").getTime()
									- dynamicVO.asTimestamp("DHINI")
											.getTime()));
				}

				if (parametros != null) {

					// Both codEmp and descEmp must be present; otherwise all three company fields
					// are written empty.
					if (parametros.getChild("codEmp") != null
							&& parametros.getChild("descEmp") != null) {
						String codEmp = XMLUtils.getAttributeAsString(
								parametros.getChild("codEmp"), "value");
						String descEmp = XMLUtils.getAttributeAsString(
								parametros.getChild("descEmp"), "value");
						XMLUtils.addContentElement(processo, "empresa", codEmp);
						XMLUtils.addContentElement(processo, "descEmpresa",
								descEmp);
						XMLUtils.addContentElement(processo, "codDescEmp",
								codEmp + " - " + descEmp);
					} else {
						XMLUtils.addContentElement(processo, "empresa", "");
						XMLUtils.addContentElement(processo, "descEmpresa", "");
						XMLUtils.addContentElement(processo, "codDescEmp", "");
					}

					// usuario is written in both branches, so every parsed row carries the field
					// even when nomeUsu is absent.
					if (parametros.getChild("nomeUsu") != null) {
						XMLUtils.addContentElement(processo, "usuario",
								XMLUtils.getAttributeAsString(
										parametros.getChild("nomeUsu"), "value"));
					} else {
						XMLUtils.addContentElement(processo, "usuario", "");
					}
					
					preencheDadosImportacaoDeLoteECD(processo, parametros);
				}
				elementItens.addContent(processo);
			}
		}
	}

	/**
	 * Requests cancellation of the IDPROC named in criterio through BackgroundProcess and writes
	 * no reply body. Unlike the other operations it opens no Jape session. Any failure marks the
	 * transaction rollback-only before it is rethrown.
	 */
	public void finalizarProcesso(ServiceContext ctx)
			throws MGEModelException {

		try {

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"criterio");

			String idProc = XMLUtils.getRequiredAttributeAsString(criterio,
					"IDPROC");
			
			BackgroundProcess.getInstance()
			.cancelProcess(idProc);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		}

	}

	/**
	 * Deletes stored processes of TIPO whose status is not X and whose DHINI is earlier than
	 * dbDate() - 10. The reply is processos/quantidade, holding the row count returned by
	 * removeByCriteria. Failures roll back the transaction, and the session is closed in finally.
	 */
	public void excluirProcessos(ServiceContext ctx)
			throws MGEModelException {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(),
					"criterio");

			String tipo = XMLUtils.getRequiredAttributeAsString(criterio,
					"TIPO");

			Element processos = new Element("processos");
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			FinderWrapper finder = new FinderWrapper("Processo",
					"this.TIPO = ? AND this.STATUS <> 'X' AND this.DHINI < dbDate() - 10 ",
					new Object[] { tipo });
			
			int result = dwfFacade.removeByCriteria(finder);

			XMLUtils.addContentElement(processos, "quantidade",
					result);

			ctx.getBodyElement().addContent(processos);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Parses a raw PARAMS string and passes its parametros child to the element overload; an empty
	 * string, or a root without parametros, adds nothing.
	 */
	private void preencheDadosImportacaoDeLoteECD(Element processo, String params) throws Exception {
		
		if (StringUtils.isNotEmpty(params)) {
			
			Document parametroDoc = XMLUtils.buildDocumentFromString(params);
			Element config = parametroDoc.getRootElement();
			Element parametros = config.getChild("parametros");
			
			if (parametros != null) {
				preencheDadosImportacaoDeLoteECD(processo, parametros);
			}
		}
	}

	/**
	 * For a non-null parametros, always writes versaoLayout, inicioPeriodo and fimPeriodo in that
	 * order, each from the matching child's value attribute. A field is written empty when its
	 * child is missing or the value is null, so every described processo carries all three.
	 */
	private void preencheDadosImportacaoDeLoteECD(Element processo,
			Element parametros) throws Exception {
		if (parametros != null) {
			

			if (parametros.getChild("versaoLayout") != null) {
				XMLUtils.addContentElement(processo, "versaoLayout", StringUtils
						.getNullAsEmpty(XMLUtils.getAttributeAsString(
								parametros.getChild("versaoLayout"), "value")));
			} else {
				XMLUtils.addContentElement(processo, "versaoLayout", "");
			}

			if (parametros.getChild("inicioPeriodo") != null) {
				XMLUtils.addContentElement(processo, "inicioPeriodo",
						StringUtils.getNullAsEmpty(XMLUtils
								.getAttributeAsString(parametros
										.getChild("inicioPeriodo"), "value")));
			} else {
				XMLUtils.addContentElement(processo, "inicioPeriodo", "");
			}

			if (parametros.getChild("fimPeriodo") != null) {
				XMLUtils.addContentElement(processo, "fimPeriodo", StringUtils
						.getNullAsEmpty(XMLUtils
								.getAttributeAsString(parametros
										.getChild("fimPeriodo"), "value")));
			} else {
				XMLUtils.addContentElement(processo, "fimPeriodo", "");
			}
		}
	}
	
	/**
	 * Stores the context that the rollback helper later depends on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {  
		this.ctx = ctx;
	}

	/**
	 * Marks the container transaction rollback-only first and then rethrows e as
	 * MGEModelException; this needs ctx to have been set by the container.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e)
			throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

}
