/*
 * Every method returns -1 and leaves its BemaString and BemaInteger arguments untouched, unlike
 * the bemajava driver, which queries the fiscal printer and fills those holders.
 */
package bemajava;

/**
 * Stand-in for the Bematech fiscal printer driver (bemajava): the device is not reached. Every call
 * leaves its holders as they are and returns {@link #SEM_IMPRESSORA} (-1), the code the applet gives
 * when it cannot talk to the printer.
 */
public class Bematech {

	/** Return code: no printer / communication error. */
	public static final int SEM_IMPRESSORA = -1;

	public static int Acrescimos(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int CGC_IE(BemaString p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int CNPJMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int Cancelamentos(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ClicheProprietario(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ComprovantesNaoFiscaisNaoEmitidosMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ContadorBilhetePassagem(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ContadorComprovantesCreditoMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ContadorCupomFiscalMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ContadorFitaDetalheMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ContadorOperacoesNaoFiscaisCanceladasMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ContadorRelatoriosGerenciaisMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ContadoresTotalizadoresNaoFiscais(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ContadoresTotalizadoresNaoFiscaisMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int DadosUltimaReducao(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int DadosUltimaReducaoMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int DataHoraImpressora(BemaString p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int DataHoraReducao(BemaString p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int DataHoraUltimoDocumentoMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int DataMovimento(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int DataMovimentoUltimaReducaoMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int Descontos(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int FlagsFiscais(BemaInteger p0) {
		return SEM_IMPRESSORA;
	}

	public static int FlagsVinculacaoIss(BemaInteger p0, BemaInteger p1) {
		return SEM_IMPRESSORA;
	}

	public static int GrandeTotal(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int GrandeTotalUltimaReducaoMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int InicioFimCOOsMFD(BemaString p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int InicioFimGTsMFD(BemaString p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int InscricaoEstadualMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int InscricaoMunicipalMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int LeituraChequeMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int MarcaModeloTipoImpressoraMFD(BemaString p0, BemaString p1, BemaString p2) {
		return SEM_IMPRESSORA;
	}

	public static int MinutosEmitindoDocumentosFiscaisMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int MinutosImprimindo(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int MinutosLigada(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int MonitoramentoPapel(BemaInteger p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroCaixa(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroCupom(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroCuponsCancelados(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroIntervencoes(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroLoja(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroOperacoesNaoFiscais(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroReducoes(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroSerieCriptografado(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroSerieDescriptografado(String p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroSerieMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroSerieMemoriaMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int NumeroSubstituicoesProprietario(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int PercentualLivreMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ReducoesRestantesMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int RetornoAliquotas(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int RetornoImpressora(BemaInteger p0, BemaInteger p1, BemaInteger p2) {
		return SEM_IMPRESSORA;
	}

	public static int RetornoImpressoraMFD(BemaInteger p0, BemaInteger p1, BemaInteger p2, BemaInteger p3) {
		return SEM_IMPRESSORA;
	}

	public static int SimboloMoeda(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int StatusEstendidoMFD(BemaInteger p0) {
		return SEM_IMPRESSORA;
	}

	public static int SubTotal(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int SubTotalComprovanteNaoFiscalMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int TamanhoTotalMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int TempoOperacionalMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int TempoRestanteComprovanteMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int TotalIcmsCupom(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int TotalLivreMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int UFProprietarioMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int UltimoItemVendido(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ValorFormaPagamento(String p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int ValorFormaPagamentoMFD(String p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int ValorPagoUltimoCupom(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int ValorTotalizadorNaoFiscal(String p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int ValorTotalizadorNaoFiscalMFD(String p0, BemaString p1) {
		return SEM_IMPRESSORA;
	}

	public static int VendaBruta(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaAliquotasISS(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaCancelamentoCupom2HorasMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaDepartamentos(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaEpromConectada(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaEstadoImpressora(BemaInteger p0, BemaInteger p1, BemaInteger p2) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaEstadoImpressoraMFD(BemaInteger p0, BemaInteger p1, BemaInteger p2, BemaInteger p3) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaFlagCorteMFD(BemaInteger p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaFormasPagamento(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaFormasPagamentoMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaIndiceAliquotasIss(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaModoOperacao(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaRecebimentoNaoFiscal(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaRecebimentoNaoFiscalMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaReducaoZAutomatica(BemaInteger p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaRelatorioGerencialMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaSensorPoucoPapelMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaStatusCheque(BemaInteger p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaTipoImpressora(BemaInteger p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaTotalizadoresNaoFiscais(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaTotalizadoresNaoFiscaisMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaTotalizadoresParciais(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaTotalizadoresParciaisMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VerificaTruncamento(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VersaoFirmware(BemaString p0) {
		return SEM_IMPRESSORA;
	}

	public static int VersaoFirmwareMFD(BemaString p0) {
		return SEM_IMPRESSORA;
	}
}
