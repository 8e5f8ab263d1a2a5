package wfr.com;

import unnamed.a;

import wfr.sys.WFRData;
import wfr.util.Functions;

/**
 * Cria os dados de subconexões de um relatório: em memória (arquivos gerados a
 * partir das subconexões abertas nos dados do usuário) quando a propriedade
 * avançada do sistema assim indica, senão os arquivos de subconexão do sistema.
 */
public class ReportSubconnectionFactory {

	public static ReportSubconnectionData getInstance(WFRSystem sys, WFRData data) {
		if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""))))
			return new ReportSubconnectionMemoryData(sys, data);
		return new ReportSubconnectionData(sys);
	}
}
