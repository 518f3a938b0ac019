/*
 * Holds one balance row for an account, cost centre and project, built from the current row of a
 * JDBC result plus a company code and reference timestamp given by the caller. The constructor
 * fills every field at once, and the setters let the monthly debit and credit totals change after
 * construction.
 */
package br.com.meldaria.mgecontab.model.services;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SaldoDTO {

	private BigDecimal codEmp;
	private BigDecimal codCtaCtb;
	private BigDecimal codCenCus;
	private Timestamp referencia;
	private BigDecimal saldoInicMes;
	private BigDecimal debMes;
	private BigDecimal credMes;
	private BigDecimal codProj;

	/**
	 * Reads only the row the cursor is already on and never advances it, so the caller must
	 * position the ResultSet first. The company and the reference come from the arguments, not
	 * from the row.
	 */
	public SaldoDTO(ResultSet rs, BigDecimal codEmp, Timestamp referencia) {
		try {
			this.setCodEmp(codEmp);
			this.setCodCtaCtb(rs.getBigDecimal("CODCTACTB"));
			this.setCodCenCus(rs.getBigDecimal("CODCENCUS"));
			this.setReferencia(referencia);
			this.setCodProj(rs.getBigDecimal("CODPROJ"));
			// SALDO becomes the opening balance of the month, with no debits or credits yet.
			this.setSaldoInicMes(rs.getBigDecimal("SALDO"));
			this.setDebMes(BigDecimal.ZERO);
			this.setCredMes(BigDecimal.ZERO);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	public BigDecimal getCodCtaCtb() {
		return codCtaCtb;
	}
	public void setCodCtaCtb(BigDecimal codCtaCtb) {
		this.codCtaCtb = codCtaCtb;
	}
	public BigDecimal getCodCenCus() {
		return codCenCus;
	}
	public void setCodCenCus(BigDecimal codCenCus) {
		this.codCenCus = codCenCus;
	}
	public Timestamp getReferencia() {
		return referencia;
	}
	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}
	public BigDecimal getSaldoInicMes() {
		return saldoInicMes;
	}
	public void setSaldoInicMes(BigDecimal saldoInicMes) {
		this.saldoInicMes = saldoInicMes;
	}
	public BigDecimal getDebMes() {
		return debMes;
	}
	public void setDebMes(BigDecimal debMes) {
		this.debMes = debMes;
	}
	public BigDecimal getCredMes() {
		return credMes;
	}
	public void setCredMes(BigDecimal credMes) {
		this.credMes = credMes;
	}
	public BigDecimal getCodProj() {
		return codProj;
	}
	public void setCodProj(BigDecimal codProj) {
		this.codProj = codProj;
	}

}
