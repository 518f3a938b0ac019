// Stand-in for the ERP host's listener of the ECF block/register configuration (TCBECF). The
// project uses it only as the anchor of its message bundle (ConfiguradorBlocoRegistroListener.properties).
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

public class ConfiguradorBlocoRegistroListener {
}
