/*
 * Holds one row of accounting-entry data taken from a JDBC ResultSet, plus a company code that the
 * caller supplies instead of reading it from a column. The constructor copies seven columns by
 * name through the setters. The getters and setters then expose each value as stored, with no
 * conversion.
 */
package br.com.meldaria.mgecontab.model.services;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

public class LancamentoDTO {
	private String ctactb;
	private BigDecimal codctactb;
	private Date referencia;
	private BigDecimal codcencus;
	private BigDecimal codproj;
	private BigDecimal soma;
	private BigDecimal saldoInicMes;
	private BigDecimal codEmpresa;

	/**
	 * Reads the current row only and never moves the cursor, so the caller must position the
	 * ResultSet first. A missing column name makes the driver throw, and that propagates as
	 * Exception. Numeric columns that are SQL NULL become null fields.
	 */
	public LancamentoDTO(ResultSet rs, BigDecimal codEmpresa) throws Exception {
		setCtactb(rs.getString("CTACTB"));
		setCodctactb(rs.getBigDecimal("CODCTACTB"));
		setReferencia(rs.getDate("REFERENCIA"));
		setCodcencus(rs.getBigDecimal("CODCENCUS"));
		setCodproj(rs.getBigDecimal("CODPROJ"));
		setSoma(rs.getBigDecimal("SOMA"));
		setSaldoInicMes(rs.getBigDecimal("SALDOINICMES"));
		setCodEmpresa(codEmpresa);
	}
	
	/**
	 * Tests the argument, not a field. A null argument throws NullPointerException.
	 * compareTo ignores scale, so 0.00 counts as zero.
	 */
	public boolean isZero(BigDecimal valor) {
		return valor.compareTo(BigDecimal.ZERO) == 0;
	}

	public String getCtactb() {
		return ctactb;
	}

	public void setCtactb(String ctactb) {
		this.ctactb = ctactb;
	}

	public BigDecimal getCodctactb() {
		return codctactb;
	}

	public void setCodctactb(BigDecimal codctactb) {
		this.codctactb = codctactb;
	}

	public Date getReferencia() {
		return referencia;
	}

	public void setReferencia(Date referencia) {
		this.referencia = referencia;
	}

	public BigDecimal getCodcencus() {
		return codcencus;
	}

	public void setCodcencus(BigDecimal codcencus) {
		this.codcencus = codcencus;
	}

	public BigDecimal getCodproj() {
		return codproj;
	}

	public void setCodproj(BigDecimal codproj) {
		this.codproj = codproj;
	}

	public BigDecimal getSoma() {
		return soma;
	}

	public void setSoma(BigDecimal soma) {
		this.soma = soma;
	}

	public BigDecimal getSaldoInicMes() {
		return saldoInicMes;
	}

	public void setSaldoInicMes(BigDecimal saldoInicMes) {
		this.saldoInicMes = saldoInicMes;
	}

	public BigDecimal getCodEmpresa() {
		return codEmpresa;
	}

	public void setCodEmpresa(BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}

}
