package br.com.meldaria.mgecontab.model.ecd;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import java.math.BigDecimal;

import org.jdom.output.XMLOutputter;

/**
 * Carries the options for one ECD generation run on top of the user, company and date data
 * inherited from DefaultProcessInfo. Setters fill the fields one at a time. getParams reads them
 * together with the inherited values and writes one self-closing XML element per item.
 * gerarJ100J150J200SomenteComSaldo and idProc are stored here, but getParams does not write them.
 */
public class GeracaoECDBean extends DefaultProcessInfo {

	private String formaEscrituracao;

	private String naturezaLivro;

	private String versaoLayout;

	/**
	 * A BigDecimal that getParams appends without escaping, as its toString text, or as "null"
	 * when unset.
	 */
	private BigDecimal ultInstrumentoEscrituracao;

	private String indSitPeriodo;

	private String indExistenciaNire;

	private String indFinalidadeEscrituracao;

	private String hashEscrituracaoSubst;

	private String nireEscrituracaoSubst;

	private String indEntAuditoriaIndependente;

	/**
	 * Named with an "is" prefix, but the accessors are isEscContConsolidada and
	 * setEscContConsolidada, so the bean property is escContConsolidada. Defaults to false.
	 */
	private boolean isEscContConsolidada;

	/**
	 * Defaults to false and is not included in the getParams output.
	 */
	private boolean gerarJ100J150J200SomenteComSaldo;

	/**
	 * Not included in the getParams output.
	 */
	private String idProc;

	public String getFormaEscrituracao() {
		return formaEscrituracao;
	}

	public void setFormaEscrituracao(String formaEscrituracao) {
		this.formaEscrituracao = formaEscrituracao;
	}

	public String getNaturezaLivro() {
		return naturezaLivro;
	}

	public void setNaturezaLivro(String naturezaLivro) {
		this.naturezaLivro = naturezaLivro;
	}

	public String getVersaoLayout() {
		return versaoLayout;
	}

	public void setVersaoLayout(String versaoLayout) {
		this.versaoLayout = versaoLayout;
	}

	public BigDecimal getUltInstrumentoEscrituracao() {
		return ultInstrumentoEscrituracao;
	}

	public void setUltInstrumentoEscrituracao(BigDecimal ultInstrumentoEscrituracao) {
		this.ultInstrumentoEscrituracao = ultInstrumentoEscrituracao;
	}

	public String getIndSitPeriodo() {
		return indSitPeriodo;
	}

	public void setIndSitPeriodo(String indSitPeriodo) {
		this.indSitPeriodo = indSitPeriodo;
	}

	public String getIndExistenciaNire() {
		return indExistenciaNire;
	}

	public void setIndExistenciaNire(String indExistenciaNire) {
		this.indExistenciaNire = indExistenciaNire;
	}

	public String getIndFinalidadeEscrituracao() {
		return indFinalidadeEscrituracao;
	}

	public void setIndFinalidadeEscrituracao(String indFinalidadeEscrituracao) {
		this.indFinalidadeEscrituracao = indFinalidadeEscrituracao;
	}

	public String getHashEscrituracaoSubst() {
		return hashEscrituracaoSubst;
	}

	public void setHashEscrituracaoSubst(String hashEscrituracaoSubst) {
		this.hashEscrituracaoSubst = hashEscrituracaoSubst;
	}

	public String getNireEscrituracaoSubst() {
		return nireEscrituracaoSubst;
	}

	public void setNireEscrituracaoSubst(String nireEscrituracaoSubst) {
		this.nireEscrituracaoSubst = nireEscrituracaoSubst;
	}

	public String getIndEntAuditoriaIndependente() {
		return indEntAuditoriaIndependente;
	}

	public void setIndEntAuditoriaIndependente(String indEntAuditoriaIndependente) {
		this.indEntAuditoriaIndependente = indEntAuditoriaIndependente;
	}

	public boolean isEscContConsolidada() {
		return isEscContConsolidada;
	}

	public void setEscContConsolidada(boolean isEscContConsolidada) {
		this.isEscContConsolidada = isEscContConsolidada;
	}

	public boolean isGerarJ100J150J200SomenteComSaldo() {
		return gerarJ100J150J200SomenteComSaldo;
	}

	public void setGerarJ100J150J200SomenteComSaldo(boolean gerarJ100J150J200SomenteComSaldo) {
		this.gerarJ100J150J200SomenteComSaldo = gerarJ100J150J200SomenteComSaldo;
	}

	public String getIdProc() {
		return idProc;
	}

	public void setIdProc(String idProc) {
		this.idProc = idProc;
	}

	/**
	 * Builds <conf><parametros> with one element per parameter, in the order appended. Each
	 * element has a display label and the value, escaped as attribute text. tipoTela is always "ECD".
	 */
	@Override
	public String getParams() {
		// The whole document is built as one string, so the element order below is the order
		// consumers see.
		StringBuffer params = new StringBuffer();
		// Text values go through the XML attribute escape, so '&', '<' or '"' in a name stay text.
		XMLOutputter xml = new XMLOutputter();
		// conf and parametros are opened here and closed at the end, so every element appended in
		// between sits inside parametros.
		params.append("<conf>");
		params.append("<parametros>");
		params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append("ECD").append("\" />");
		// Values from the inherited getters are appended as their text (escaped). A null String or
		// object is written as the text "null", not as an empty value.
		params.append("<userId label=\"Código do Usuário:\" value=\"").append(getUserId()).append("\" />");
		// String.valueOf runs before escaping, so a null name becomes the text "null". A name such
		// as "A & B" becomes value="A &amp; B".
		params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(xml.escapeAttributeEntities(String.valueOf(getNomeUsu()))).append("\" />");
		// The company code is appended without escaping.
		params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(getCodEmpresa()).append("\" />");
		params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(xml.escapeAttributeEntities(String.valueOf(getDescEmpresa()))).append("\" />");
		// Dates go through the inherited formato field. Unlike the text fields, a null date
		// becomes an empty value rather than "null".
		params.append("<datIni label=\"Data Inicial:\" value=\"")
				.append(getDtInicial() != null ? formato.format(getDtInicial()) : "").append("\" />");
		params.append("<datFim label=\"Data Fim:\" value=\"")
				.append(getDtFinal() != null ? formato.format(getDtFinal()) : "").append("\" />");
		// The remaining String fields follow the same pattern as nomeUsu: valueOf, then attribute
		// escaping.
		params.append("<formaEscrituracao label=\"Forma de Escrituracao:\" value=\"").append(xml.escapeAttributeEntities(String.valueOf(formaEscrituracao)))
				.append("\" />");
		params.append("<naturezaLivro label=\"Natureza do Livro:\" value=\"").append(xml.escapeAttributeEntities(String.valueOf(naturezaLivro))).append("\" />");
		params.append("<versaoLayout label=\"Versão do Layout:\" value=\"").append(xml.escapeAttributeEntities(String.valueOf(versaoLayout))).append("\" />");
		// Appended directly: a BigDecimal such as 3 is written as "3", and an unset value is
		// written as "null".
		params.append("<ultInstrumentoEscrituracao label=\"Ult. Instrumento Escrituração:\" value=\"")
				.append(ultInstrumentoEscrituracao).append("\" />");
		params.append("<indSitPeriodo label=\"Indicador sit. início do período:\" value=\"")
				.append(xml.escapeAttributeEntities(String.valueOf(indSitPeriodo))).append("\" />");
		params.append("<indExistenciaNire label=\"Indicador de existência NIRE:\" value=\"")
				.append(xml.escapeAttributeEntities(String.valueOf(indExistenciaNire))).append("\" />");
		params.append("<indFinalidadeEscrituracao label=\"Ind. finalidade da escrituração:\" value=\"")
				.append(xml.escapeAttributeEntities(String.valueOf(indFinalidadeEscrituracao))).append("\" />");
		params.append("<hashEscrituracaoSubst label=\"Hash da escrituração subst.:\" value=\"")
				.append(xml.escapeAttributeEntities(String.valueOf(hashEscrituracaoSubst))).append("\" />");
		params.append("<nireEscrituracaoSubst label=\"NIRE da escrituração subst.:\" value=\"")
				.append(xml.escapeAttributeEntities(String.valueOf(nireEscrituracaoSubst))).append("\" />");
		params.append("<indEntAuditoriaIndependente label=\"Ind. de entidade sujeita a auditoria independente:\" value=\"")
				.append(xml.escapeAttributeEntities(String.valueOf(indEntAuditoriaIndependente))).append("\" />");
		// A primitive boolean, so the value is always "true" or "false".
		params.append("<escContConsolidada label=\"Escriturações Contábeis Consolidadas:\" value=\"")
				.append(isEscContConsolidada).append("\" />");
		// Closing tags in reverse order of the openings, keeping the document well formed.
		params.append("</parametros>");
		params.append("</conf>");
		return params.toString();
	}

}
