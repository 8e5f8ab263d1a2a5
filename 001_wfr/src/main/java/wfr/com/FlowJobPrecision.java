package wfr.com;

/**
 * Unidade de agendamento de um fluxo; o nome é o valor gravado na tabela de agendamentos.
 */
public enum FlowJobPrecision {

	MINUTE,
	HOUR,
	DAY,
	MONTH,
	WEEKDAY

}
