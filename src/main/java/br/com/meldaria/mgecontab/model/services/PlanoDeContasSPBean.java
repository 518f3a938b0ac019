package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecontab.model.atualizacao.ecf.AtualizacaoTabelasECFProcess;
import br.com.meldaria.mgecontab.model.atualizacao.ecf.MonitorAtualizacaoTabelasECF;
import br.com.meldaria.mgecontab.model.helper.ContabilidadeHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.contabilidade.repository.PlanoDeContaUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.ejb.SessionBean;
import javax.swing.text.MaskFormatter;

import org.jdom.Element;

/**
 * Serviços (ServiceProvider) da entidade PlanoDeConta
 */
public class PlanoDeContasSPBean extends BaseSPBean implements SessionBean 
{
	private SimpleDateFormat dataHoraFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static final long serialVersionUID = 205364586059543493L;

	private PlanoDeContaUtils contaUtils = new PlanoDeContaUtils();

	/**
	 * Lista as empresas que possuem outras empresas aproveitando o mesmo
	 * codEmpPlaCta e que tenham a mesma máscara da empresa selecionada.
	 * 
	 * @param ctx
	 *            Contexto da requisição.
	 * @throws MGEModelException
	 *             Lançada se houver algum erro.
	 */
	public void findEmpresasComMesmaMascara(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = null;
		try
		{
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codemp = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "codEmp");
			String mascara = XMLUtils.getRequiredContentChildAsString(parametros, "mascara");

			// Zero means no company was chosen.
			if( BigDecimal.ZERO.equals(codemp) )
			{
				contaUtils.throwLocalizedMGEModelException("erroEmpresaNaoSelecionada", PlanoDeContasSPBean.class,
						new Object[] { codemp });
			}

			// Vou lançar um erro se não achar a empresa informada
			DynamicVO empresaVo = contaUtils.getEmpresa(codemp);
			if( empresaVo == null )
			{
				contaUtils.throwLocalizedMGEModelException("erroEmpresaInformadaNaoEncontrada",
						PlanoDeContasSPBean.class, new Object[] { codemp });
			}
			BigDecimal codempplacta = empresaVo.asBigDecimal("CODEMPPLACTA");

			DynamicVO empresaDoPlanoDeContasVo = null;
			// A company that owns its plan must bring a mask of at least three characters. A
			// company that uses another company's plan instead needs the owner to have PERALTQDCOM
			// set.
			if( codemp.equals(codempplacta) )
			{
				if( mascara.length() < 3 ) { throw new IllegalArgumentException("Máscara de plano de contas não foi definida"); }

				empresaDoPlanoDeContasVo = empresaVo;
			}
			else
			{
				empresaDoPlanoDeContasVo = contaUtils.getEmpresa(codempplacta);
				boolean podeCriarConta = empresaDoPlanoDeContasVo.asBoolean("PERALTQDCOM");
				if( !podeCriarConta )
				{
					contaUtils.throwLocalizedMGEModelException("erroEmpresaSemPermissaoParaCriarConta",
							PlanoDeContasSPBean.class);
				}
			}

			// Validation above runs before the session opens, so a rejected request never touches
			// the plan accounts.
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Object[] paramContas = new Object[] { codempplacta };
			FinderWrapper finderContas = new FinderWrapper("PlanoConta", "CODEMP = ?", paramContas);
			Collection<DynamicVO> planosDeConta = dwfEntityFacade.findByDynamicFinderAsVO(finderContas);

			// Se ainda não houver planos de contas...
			if( planosDeConta.size() == 0 )
			{
				// Monta a resposta
				Object[] paramEmpresa = new Object[] { codemp, mascara };
				// Lists plan-owning companies other than codemp whose MASCCTA equals the given
				// mask.
				FinderWrapper finderEmpresa = new FinderWrapper("ViewEmpresaContabilidade",
						"CODEMPPLACTA <> ? AND CODEMP = CODEMPPLACTA AND MASCCTA = ?", paramEmpresa);
				Collection<DynamicVO> listaEmpresaContabilidade = dwfEntityFacade.findByDynamicFinderAsVO(finderEmpresa);

				Element empresasElement = new Element("empresas");
				Element empresaElement = null;
				for (DynamicVO vo : listaEmpresaContabilidade)
				{
					empresaElement = new Element("empresa");

					XMLUtils.addContentElement(empresaElement, "CODEMP", vo.asBigDecimal("CODEMP"));
					XMLUtils.addContentElement(empresaElement, "RAZAOSOCIAL", vo.asString("RAZAOSOCIAL"));
					XMLUtils.addContentElement(empresaElement, "COREMPRESA", vo.asInt("COREMPRESA"));
					XMLUtils.addContentElement(empresaElement, "REFERENCIA", vo.asTimestamp("REFERENCIA"));
					XMLUtils.addContentElement(empresaElement, "CODEMPPLACTA", vo.asBigDecimal("CODEMPPLACTA"));
					XMLUtils.addContentElement(empresaElement, "MASCCTA", vo.asString("MASCCTA"));

					empresasElement.addContent(empresaElement);
				}

				ctx.getBodyElement().addContent(empresasElement);
			}
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Cria o plano de contas da empresa de destino com base no plano de contas
	 * da empresa origem.
	 * 
	 * @param ctx
	 *            Contexto da requisição.
	 * @throws MGEModelException
	 *             Lançada se houver algum erro.
	 * 
	 */
	public void copiarPlanoDeContas(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = null;
		try
		{

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmpOrigem = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "codEmpOrigem");
			BigDecimal codEmpDestino = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "codEmpDestino");

			// Copying a plan onto its own company is rejected before any session opens.
			if( codEmpOrigem.equals(codEmpDestino) )
			{
				contaUtils.throwLocalizedMGEModelException("erroEmpresaDestinoDiferenteEmpresaOrigem",
						PlanoDeContasSPBean.class);
			}

			hnd = JapeSession.open();
			// The same facade provides both the JDBC wrapper and the entity operations, and the
			// finally block closes both the wrapper and the session.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Encontra a empresa destino
			Object[] paramCodEmpDestino = new Object[] { codEmpDestino };
			// Only a company that owns its plan (CODEMP equal to CODEMPPLACTA) can receive a copy.
			FinderWrapper finderEmpresaDestino = new FinderWrapper("ViewEmpresaContabilidade",
					"CODEMP = ? AND CODEMP = CODEMPPLACTA", paramCodEmpDestino);
			Collection<DynamicVO> empresaDestinoList = dwfEntityFacade.findByDynamicFinderAsVO(finderEmpresaDestino);
			// Valida a empresa do plano
			if( empresaDestinoList.isEmpty() )
			{
				contaUtils.throwLocalizedMGEModelException("erroEmpresaDestinoNaoPodeSerDonaDePlanoDeContas",
						PlanoDeContasSPBean.class);
			}

			// Encontra o plano de contas origem
			Object[] paramValues = new Object[] { codEmpOrigem };
			// The account with CODCTACTB 0 is never copied.
			FinderWrapper finder = new FinderWrapper("PlanoConta", "CODEMP = ? and CODCTACTB <> 0", paramValues);
			Collection<DynamicVO> planosDeConta = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			if( planosDeConta == null || planosDeConta.isEmpty() )
			{
				contaUtils.throwLocalizedMGEModelException("erroempresaSelecionadaNaoPossuiPlanoDeContas",
						PlanoDeContasSPBean.class);
			}

			// This is set before the inserts so it applies to all of them. It stays set for the
			// rest of this session.
			JapeSession.putProperty("COPIANDO_CONTAS", Boolean.TRUE);

			// Clona cada conta do plano de origem para a empresa destino
			DynamicVO novaConta = null;
			List<DynamicVO> novasContas = new ArrayList<DynamicVO>();
			// Every clone is inserted before any parent is linked, so all new accounts of the
			// destination exist by the time parents are resolved, whatever order the source rows
			// come in.
			for (DynamicVO plano : planosDeConta)
			{
				novaConta = clonarPlano(plano, codEmpDestino);
				dwfEntityFacade.createEntity("PlanoConta", novaConta);
				// The VO is kept so that the second pass can read its CODCTACTB, which is filled
				// in on insertion.
				novasContas.add(novaConta);
			}

			PlanoDeContaUtils utils = new PlanoDeContaUtils();
			DynamicVO empresaVO = empresaDestinoList.iterator().next();

			BigDecimal codemp = empresaVO.asBigDecimal("CODEMP");
			String maskPattern = empresaVO.asString("MASCCTA");
			int[] hierarchyMask = BuilderHierarqUtil.buildMascara(maskPattern);

			String ctactb = null;
			BigDecimal hierarchyValue = null;
			BigDecimal codctactbpai = null;

			// Para cada plano de destino é identificado seu campo de
			// herarquia,
			// "CTACTB", e é identificado seu pai que será atualizado.
			for (DynamicVO vo : novasContas)
			{
				ctactb = vo.asString("CTACTB");
				// Dots are stripped to get a number, so "1.1.07" becomes 1107. That number is
				// matched against the destination company's mask.
				hierarchyValue = new BigDecimal(ctactb.replace(".", ""));
				// The destination's own mask and code are used here, so the copied CTACTB values
				// are expected to fit that mask.
				codctactbpai = utils.getCodigoPlanoContaPai(hierarchyMask, hierarchyValue, codemp);

				updateCodigoPai(vo.asBigDecimal("CODCTACTB"), codctactbpai, dwfEntityFacade);
			}

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

		}
	}

	/**
	 * Define a conta pai de um PlanoconCta.
	 * 
	 * @param codctactb
	 *            Chave da conta.
	 * @param codctactbpai
	 *            Chave do pai.
	 * @param dwfEntityFacade
	 *            EntityFacade a ser utilizado.
	 * @throws Exception
	 *             Lançada se houver algum erro.
	 */
	private void updateCodigoPai(BigDecimal codctactb, BigDecimal codctactbpai, EntityFacade dwfEntityFacade)
			throws Exception
	{
		PersistentLocalEntity contaPersistentEntity = null;
		DynamicVO contaVO = null;
		try
		{
			// Any failure to find or write the account is swallowed, leaving its CODCTACTBPAI null
			// as set in the clone.
			contaPersistentEntity = dwfEntityFacade.findEntityByPrimaryKey("PlanoConta", new Object[] { codctactb });
			contaVO = (DynamicVO) contaPersistentEntity.getValueObject();

			contaVO.setProperty("CODCTACTBPAI", codctactbpai);
			contaPersistentEntity.setValueObject(contaVO);
		}
		catch (Exception e)
		{
			// Se não achar a conta conábil não faz nada
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Realiza uma cópia de um plano de contas para uma nova empresa.
	 * 
	 * @param planoDeContaVO
	 *            Conta de origem.
	 * @param codEmpDestino
	 *            Código da empresa do destino.
	 * @return Novo plano de conta.
	 * @throws java.lang.Exception
	 *             Lançada se houver algum erro
	 */
	private DynamicVO clonarPlano(DynamicVO planoDeContaVO, BigDecimal codEmpDestino) throws Exception
	{
		DynamicVO novoPlanoDeConta;

		novoPlanoDeConta = planoDeContaVO.buildClone();
		novoPlanoDeConta.clearReferences();
		novoPlanoDeConta.setDeleted(false);
		// The primary key, CODCTACTB and CODCTACTBPAI are cleared so insertion assigns new ones.
		// Otherwise the old parent would still point into the source company's plan.
		novoPlanoDeConta.setPrimaryKey(null);

		// Colocando o novo codemp para o plano.
		novoPlanoDeConta.setProperty("CODEMP", codEmpDestino);

		// Contudo para garantir que o CODCTACTB e CODCTACTBPAI sejam setados
		// durante a inserção, devem ser atribuidos como null.
		novoPlanoDeConta.setProperty("CODCTACTB", null);
		novoPlanoDeConta.setProperty("CODCTACTBPAI", null);

		return novoPlanoDeConta;
	}

	// ------------------------------------------------------------------------
	/**
	 * Obtém a lista de saldos mensais da conta contábil.
	 * 
	 * @param ctx
	 *            Contexto da requisição.
	 * @throws MGEModelException
	 *             Lançada se houver algum erro.
	 */
	@SuppressWarnings("deprecation")
	public void getSaldos(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try
		{
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String ctactb = XMLUtils.getRequiredContentChildAsString(parametros, "ctactb");
			BigDecimal codemp = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "codemp");
			BigDecimal codempplacta = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "codempplacta");

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc, this.getClass(), "querySaldosDePlanosDeContas.sql");
			// The value is passed with a trailing "%" so the query can match by prefix, taking in
			// the account and the accounts under it.
			sql.setNamedParameter("CTACTB", ctactb + "%");
			sql.setNamedParameter("CODEMP", codemp);
			sql.setNamedParameter("CODEMPPLACTA", codempplacta);
			rs = sql.executeQuery();

			Element entitiesElement = new Element("entities");
			Element entityElement = null;
			Timestamp referencia = null;
			
			BigDecimal saldoInicial = null;
			BigDecimal debitos = null;
			BigDecimal creditos = null;
			BigDecimal saldoFinal = null;
			
			String codCentroResult = "";
			String codProj = "";

			while (rs.next())
			{
				entityElement = new Element("entity");

				referencia = rs.getTimestamp("REFERENCIA");

				DateFormat df = new SimpleDateFormat("MM/yyyy");
				String referenciaFormatada = df.format(referencia);
				
				XMLUtils.addContentElement(entityElement, "REFERENCIA", referenciaFormatada);

				saldoInicial = rs.getBigDecimal("SALDOINICIAL");
				// Balances carry a D or C suffix for their sign. Debit and credit totals are sent
				// as magnitudes without a suffix.
				XMLUtils.addContentElement(entityElement, "SALDOINICMES", getValueDebitOrCredit(saldoInicial));
				
				debitos = rs.getBigDecimal("DEBITOS");
				XMLUtils.addContentElement(entityElement, "DEBMES", getPositiveValue(debitos));
				
				creditos = rs.getBigDecimal("CREDITOS");
				XMLUtils.addContentElement(entityElement, "CREDMES", getPositiveValue(creditos));
				
				saldoFinal = rs.getBigDecimal("SALDOFINAL");
				XMLUtils.addContentElement(entityElement, "SALDOFINAL", getValueDebitOrCredit(saldoFinal));
				
				// Definiçao do Centro de custo
				if (BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODCENCUS")).compareTo(BigDecimal.ZERO) != 0){
					String mascCenCus = (String) MGECoreParameter.getParameter("MASCCENCUS");
					int[] mascaraCenCus = BuilderHierarqUtil.buildMascara(mascCenCus);
					codCentroResult = MGEUtils.applyMask(mascaraCenCus, rs.getBigDecimal("CODCENCUS"));
					
					XMLUtils.addContentElement(entityElement, "CODCENCUS", codCentroResult);
				}else{
					
					XMLUtils.addContentElement(entityElement, "CODCENCUS", "");
				}
				// Definição do projeto
				if(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROJ")).compareTo(BigDecimal.ZERO) != 0){
					String mascProj = (String) MGECoreParameter.getParameter("MASCPROJETO");
					int[] mascaraProj = BuilderHierarqUtil.buildMascara(mascProj);
					codProj = MGEUtils.applyMask(mascaraProj, rs.getBigDecimal("CODPROJ"));
					
					XMLUtils.addContentElement(entityElement, "CODPROJ", codProj);
				}else{
					
					XMLUtils.addContentElement(entityElement, "CODPROJ", "");
				}

				entitiesElement.addContent(entityElement);
			}
			ctx.getBodyElement().addContent(entitiesElement);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Atualiza os campo partipa do lançamentos contábeis.<br>
	 * 
	 * @param ctx
	 *            Contexto da requisição.
	 * @throws MGEModelException
	 *             Lançada se houver algum erro.
	 */
	public void atualizaLancamentos(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = null;

		try
		{
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
			BigDecimal codContaReduzida = XMLUtils.getContentChildAsBigDecimal(params, "CODCTACTB");

			// Path/Expressão para realizar a consulta.
			FinderWrapper finder = new FinderWrapper("Lancamento", "this.CODEMP = ? AND this.CODCTACTB = ?",
					new Object[] { codEmp, codContaReduzida });

			// Consulta dos registro de acordo com os parâmetros informados.
			Collection<PersistentLocalEntity> lancamentosEntity = dwfFacade.findByDynamicFinder(finder);

			// Existe registro?
			if( !lancamentosEntity.isEmpty() )
			{

				// Every entry of the given company and account gets PARTLALUR_A = "S", including
				// entries already marked.
				for (PersistentLocalEntity lancamentoEntity : lancamentosEntity)
				{

					// Recupera o valueObject deste registro para alterar
					// dados.
					DynamicVO lancamentoVO = (DynamicVO) lancamentoEntity.getValueObject();

					// Altera dados conforme necessidade.
					lancamentoVO.setProperty("PARTLALUR_A", "S");

					// É necessário atualizar o VO.
					lancamentoEntity.setValueObject(lancamentoVO);

				}

			}

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

		}

	}

	// ------------------------------------------------------------------------
	/**
	 * Realiza a atualização das tabelas do ECF, caso ainda não esteja em
	 * execução.
	 * 
	 * @param ctx
	 *            Contexto da requisição.
	 * @throws MGEModelException
	 *             Lançada se houver algum erro.
	 */
	public void atualizarTabelasECF(ServiceContext ctx) throws MGEModelException
	{
		try
		{
			// A request made while a run is executing does nothing. Otherwise the process starts
			// in parallel under the current user's ID, and this method returns without waiting.
			if( !MonitorAtualizacaoTabelasECF.getInfoAtualizacao().isExecutando() )
			{
				final AtualizacaoTabelasECFProcess atualizacao = new AtualizacaoTabelasECFProcess(AuthenticationInfo.getCurrent().getUserID());
				atualizacao.executeParallel();
			}
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Obtém as informações da atualização em andamento ou da última
	 * atualização das tabelas do ECF.
	 * 
	 * @param ctx
	 *            Contexto da requisição.
	 * @throws MGEModelException
	 *             Lançada se houver algum erro.
	 */
	public void getInfoAtualizacao(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try
		{
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			final Timestamp dtUltExec = (Timestamp) MGECoreParameter.getParameter("contab.data.ult.atualiza.tabela.ecf");
			final Element atualizacaoInfoEl = new Element("atualizacaoInfo");

			// "E" is reported while a run is in progress, together with the time elapsed since its
			// start. Otherwise "A" is reported with the most recent history row, or with empty
			// fields when there is none.
			if( MonitorAtualizacaoTabelasECF.getInfoAtualizacao().isExecutando() )
			{
				final Timestamp dataInicio = MonitorAtualizacaoTabelasECF.getInfoAtualizacao().getDataInicio();

				XMLUtils.addContentElement(atualizacaoInfoEl, "status", "E");
				XMLUtils.addContentElement(atualizacaoInfoEl, "tipoAtualizacao", "");
				XMLUtils.addContentElement(atualizacaoInfoEl, "dataInicio", dataHoraFormat.format(dataInicio));
				XMLUtils.addContentElement(atualizacaoInfoEl, "tempoExecucao",
						TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - dataInicio.getTime()));
				XMLUtils.addContentElement(atualizacaoInfoEl, "observacoes", "");
			}
			else
			{
				// The highest CODHIS is taken as the latest run.
				final FinderWrapper finder = new FinderWrapper("HistoricoAtualizaTabDinamica", "this.CODHIS = (SELECT MAX(CODHIS) FROM TCBHID)");
				final Collection<DynamicVO> historicos = dwfFacade.findByDynamicFinderAsVO(finder);

				if( !historicos.isEmpty() )
				{
					final DynamicVO historicoVO = historicos.iterator().next();

					XMLUtils.addContentElement(atualizacaoInfoEl, "status", "A");
					XMLUtils.addContentElement(atualizacaoInfoEl, "tipoAtualizacao",
							StringUtils.getNullAsEmpty(historicoVO.asString("TIPOATUALIZACAO")));
					XMLUtils.addContentElement(atualizacaoInfoEl, "dataInicio",
							StringUtils.getNullAsEmpty(dataHoraFormat.format(historicoVO.getProperty("DTEXEC"))));
					XMLUtils.addContentElement(atualizacaoInfoEl, "tempoExecucao", StringUtils.getNullAsEmpty(
							TimeUtils.milisegundos2HHmmss(historicoVO.asBigDecimalOrZero("TEMPOGASTO").longValue())));
					XMLUtils.addContentElement(atualizacaoInfoEl, "observacoes",
							StringUtils.getNullAsEmpty(historicoVO.asString("MSG")));
				}
				else
				{
					XMLUtils.addContentElement(atualizacaoInfoEl, "status", "A");
					XMLUtils.addContentElement(atualizacaoInfoEl, "tipoAtualizacao", "");
					XMLUtils.addContentElement(atualizacaoInfoEl, "dataInicio", "");
					XMLUtils.addContentElement(atualizacaoInfoEl, "tempoExecucao", "");
					XMLUtils.addContentElement(atualizacaoInfoEl, "observacoes", "");
				}
			}

			// A missing parameter, or one dated 1970-01-01, is shown as empty.
			XMLUtils.addContentElement(atualizacaoInfoEl, "dataUltimaExec",
					(dtUltExec == null || TimeUtils.compareOnlyDates(dtUltExec, getDefaultDate()) == 0)
							? "" : dataHoraFormat.format(dtUltExec));

			ctx.getBodyElement().addContent(atualizacaoInfoEl);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Obtém o próximo código de conta contábil do grau informado, a partir da
	 * maior conta existente sob a conta pai.
	 * 
	 * @param ctx
	 *            Contexto da requisição.
	 * @throws MGEModelException
	 *             Lançada se houver algum erro.
	 */
	public void getNextContaContabil(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rsetMaxCodConta = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "CODEMP");
			BigDecimal codCtaCtbPai = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "CODCTACTBPAI");
			BigDecimal grau = XMLUtils.getRequiredContentChildAsBigDecimal(parametros, "GRAU");

			NativeSql sqlMaxCodCta = new NativeSql(jdbc);
			sqlMaxCodCta.loadSql(this.getClass(), "queMaxContaContabil.sql");
			sqlMaxCodCta.setNamedParameter("CODCTACTBPAI", codCtaCtbPai);
			sqlMaxCodCta.setNamedParameter("CODEMP", codEmp);

			rsetMaxCodConta = sqlMaxCodCta.executeQuery();

			String ctaCtb = "";
			String maskConta = "";
			// Only the first row is read. With no row, ctaCtb and maskConta stay empty strings.
			if( rsetMaxCodConta.next() )
			{
				ctaCtb = StringUtils.getNullAsEmpty(rsetMaxCodConta.getString("CTACTB"));
				maskConta = StringUtils.getNullAsEmpty(rsetMaxCodConta.getString("MASCCTA"));
			}

			try
			{
				ctaCtb = processarMascara(ctx, ctaCtb, maskConta, grau.intValue());
			}
			catch (Exception e)
			{
				throw new Exception("A máscara não comporta um novo código para esse grau.");
			}

			XMLUtils.addContentElement(ctx.getBodyElement(), "contaContabil", ctaCtb);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetMaxCodConta);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Calcula o próximo código de conta contábil no grau informado, aplicando
	 * a máscara do plano de contas.<br>
	 * 
	 * @param ctx
	 *            Contexto da requisição.
	 * @param ctaCtb
	 *            Código da conta contábil.
	 * @param maskConta
	 *            Máscara do plano de contas.
	 * @param grau
	 *            Grau do plano de contas.
	 * @throws Exception
	 *             Lançada se houver algum erro.
	 */
	@SuppressWarnings("deprecation")
	private String processarMascara(ServiceContext ctx, String ctaCtb, String maskConta, int grau) throws Exception
	{
		String result = "";

		// ---------------
		// Instanciação de helper, objeto responsável pela formatação de códigos
		// de conta contábil.
		ContabilidadeHelper contabilidadeHelper = new ContabilidadeHelper(
				ctx.getAutentication().getUserID());

		// ---------------
		// Formatação (MaskFormatter) da máscara de plano de contas, de acordo
		// com o padrão informado.
		MaskFormatter maskFormatter = contabilidadeHelper.formatMaskBase(maskConta);

		// ---------------
		// Número total de caracteres da máscara, sem os separadores
		int totalCharMask = maskFormatter.getMask().replaceAll("\\.", "").length();

		// ---------------
		// Preenche o código com 0 à direita para compatibilizar com o tamanho
		// da máscara em caracteres
		result = StringUtils.padr(ctaCtb.replaceAll("\\.", ""), totalCharMask, '0');

		// Split antes do incremento utilizando grau especificado pela
		// aplicação.
		result = contabilidadeHelper.aplicarMascara(result, null, maskFormatter);
		// Worked example: if the mask splits into segments of 1, 1 and 2 digits and the largest
		// child is "1.1.07", the digits "1107" are masked back to "1.1.07" and split into ["1",
		// "1", "07"]. With grau 3 the segment "07" is the one incremented.
		String[] niveis = result.split("\\.");

		// Guarda a Quantidade de caracteres do nó antes do incremento
		int qtdCharInicial = niveis[grau - 1].length();

		// Incremento, com base no grau especificado pela aplicação.
		niveis[grau - 1] = String.valueOf(Integer.parseInt(niveis[grau - 1]) + 1);

		// Guarda a Quantidade de caracteres do nó após o incremento.
		int qtdCharFinal = niveis[grau - 1].length();

		// Parsing drops leading zeros ("07" + 1 gives "8"), so the segment is padded back to its
		// width as "08". A segment already at its top value, such as "99", grows to "100" and
		// stays longer than its width.
		if( qtdCharFinal < qtdCharInicial )
		{
			// Preenchendo valor incrementado com zeros à esquerda até a
			// quantidade de caracteres original do nó.
			niveis[grau - 1] = StringUtils.padl(niveis[grau - 1], qtdCharInicial, '0');
		}

		// Preparação do string de resultado, a partir do vetor com o código
		// após o incremento
		result = StringUtils.joinArray(niveis, "");

		// Re-applying the mask to the joined digits restores the separators, so "1108" becomes
		// "1.1.08".
		result = contabilidadeHelper.aplicarMascara(result, null, maskFormatter);

		// Cria objeto bufferizado, evitando loops seguidos de concatenação.
		StringBuffer contaBuf = new StringBuffer(result);

		// Caso o parâmetro de mascara reduzida seja true,
		// deve-se remover os zeros à direita caso aplicável
		boolean mascaraReduzida = MGECoreParameter.getParameterAsBoolean("mascara.reduzida.plano.contas");
		if( mascaraReduzida )
		{
			// Bufferiza a substring, evitando loops seguidos de concatenação.
			StringBuffer grauBuf = new StringBuffer();

			// Retirando os níveis finais compostos apenas por zeros.
			for( int i = result.length() - 1; i >= 0; i-- )
			{
				char charAtual = result.charAt(i);

				// Adiciona caractere zero à variável
				if( charAtual == '0' )
				{
					grauBuf.append(charAtual);
				}
				// Ao encontrar um separador de níveis, remove o nível
				// composto apenas por zeros e continua percorrendo.
				else if( charAtual == '.' )
				{
					// Remove o separador e os zeros do nível
					// (e.g. 1.0.0 -> 1)
					contaBuf.replace(i, i + grauBuf.length() + 1, "");

					// Limpa variável utilizada para guardar zeros a direita
					// consecutivos.
					grauBuf.delete(0, grauBuf.length());
				}
				else
				{
					// Encontrou algo que não é zero nem separador de níveis
					// logo, saiu dos zeros consecutivos à direita.
					break;
				}
			}
		}

		return contaBuf.toString();
	}

	// ------------------------------------------------------------------------
	/**
	 * Obtém uma data mínima
	 * 
	 * @throws Exception
	 *             Lançada se houver algum erro.
	 * @return Data
	 */
	private Timestamp getDefaultDate() throws Exception
	{
		Calendar c = Calendar.getInstance();
		// Only the date is set and the time of day stays as now. That is harmless because the
		// caller compares dates only.
		c.set(1970, Calendar.JANUARY, 1);

		return new Timestamp(c.getTime().getTime());
	}

	// ------------------------------------------------------------------------
	/**
	 * Obtém o valor, positivo ou negativo, de uma conta contábil.
	 * 
	 * @throws Exception
	 *             Lançada se houver algum erro.
	 * @return string com valor calculado.
	 */
	private String getValueDebitOrCredit(BigDecimal value) throws Exception
	{
		String result = getPositiveValue(value);
		
		// A positive value gets "D", a negative one gets "C", and zero or null gets no suffix. For
		// example, -20 is formatted as the magnitude 20 followed by "C".
		if( BigDecimalUtil.getValueOrZero(value).compareTo(BigDecimal.ZERO) > 0 )
		{
			// D = débito.
			result = result + "D";
		}
		else if( BigDecimalUtil.getValueOrZero(value).compareTo(BigDecimal.ZERO) < 0 )
		{
			// C = crédito.
			result = result + "C";
		}
		
		return result;
	}
	
	// ------------------------------------------------------------------------
	/**
	 * Obtém o valor modular de uma conta contábil.
	 * 
	 * @throws Exception
	 *             Lançada se houver algum erro.
	 * @return String com valor modular.
	 */
	private String getPositiveValue(BigDecimal value) throws Exception
	{
		// Null counts as zero, the sign is dropped, and two decimal places are used.
		return BigDecimalUtil.formatCurrency(BigDecimalUtil.getValueOrZero(value).abs(), 2).toString();
	}
}
