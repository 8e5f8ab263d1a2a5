/*
 * Gives callers of this applet access to a fiscal printer through two routes: query methods call
 * static methods of the native Bematech class and return the text or numbers it writes into output
 * holders, while command methods invoke methods on a COM control through JACOB's Dispatch and
 * return its integer reply. Before any Dispatch call can work, init must run. It picks the Windows
 * system directory, extracts and registers native files when a marker file is missing, initialises
 * a COM single-threaded apartment and creates the ActiveXComponent, reinstalling once if creation
 * fails. Queries with several outputs are joined into one escaped string by listToJs and
 * stringToJs. The executeCommand family lets a caller name a COM method itself and pass its
 * arguments as an array, or through fixed-arity overloads of up to twelve arguments; the command
 * and arguments reach the privileged action through the static fields cmd and params.
 */
package wfr.sys.HTMLInterface;

import bemajava.BemaInteger;
import bemajava.BemaString;
import bemajava.Bematech;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import unnamed.a;

/**
 * The instance fields hold the COM control and the install directories that init fills in. Public
 * methods either wrap a native query in a privileged action or dispatch straight to the control.
 */
@SuppressWarnings("unused")
public class HTMLBematechPrinterApplet extends Applet {

	/**
	 * Argument array that a public method hands to its privileged action. It is static, so all
	 * instances share it, and each writer runs the action that reads it immediately after setting
	 * it.
	 */
	private static Object[] params;
	/**
	 * Command name that executeCommand and executeCommand2 hand to their privileged action. It is
	 * set together with params just before doPrivileged runs.
	 */
	private static String cmd;
	private static final String COMPONENT_NAME_CHEQUE = "";
	private static final String COMPONENT_NAME_FI = "";
	private static final String COMPONENT_NAME_NO_FI = "";

	private static final long serialVersionUID = 1L;

	/**
	 * COM control created in init. Every Dispatch-based method calls into it, so it stays null and
	 * unusable until init has created it.
	 */
	protected ActiveXComponent ocxBematech = null;
	/**
	 * Windows system directory that winSystemDir chooses during init. Most extracted files land
	 * here, and regsvr builds its command lines around it.
	 */
	protected String systemDir = "";
	/**
	 * Path derived from systemDir in init. installLib checks it for an existing file to decide
	 * whether to install, and extractLib writes one archive entry into it.
	 */
	protected String driverDir = "";
	/**
	 * Becomes true once installLib finishes without an exception, so later unforced calls in the
	 * same instance skip installation. If extraction threw, it stays false and the next unforced
	 * call checks the disk again.
	 */
	private boolean extracted = false;

	/**
	 * Runs the native query inside AccessController.doPrivileged, so it uses this code's own
	 * permissions rather than those of its caller. The fresh BemaString serves as the output
	 * holder, and its buffer is returned unescaped.
	 */
	public String retornoAliquotas() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.RetornoAliquotas( param0 );
				return param0.getBuffer();
			}
		});

	}

	/**
	 * Calls the COM control directly, with no privileged block, passing both strings as Variants
	 * in order. toInt turns the control's Variant reply into the returned int.
	 */
	public int transferenciaMesa(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * Same output-holder pattern as retornoAliquotas. A new BemaString is built on each call, so
	 * text from an earlier query never carries over.
	 */
	public String percentualLivreMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.PercentualLivreMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Single-output native query. The result is the holder's buffer exactly as the native call
	 * left it.
	 */
	public String numeroSerieCriptografado() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroSerieCriptografado( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * The native call writes into arg0, and getBuffer reads that text back as the return value.
	 */
	public String verificaTotalizadoresParciais() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaTotalizadoresParciais( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * The three strings are wrapped in Variants and passed by position, so swapping the Java
	 * arguments changes what the control receives in each slot.
	 */
	public int estornoFormasPagamento(String param0, String param1, String param2) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ) ).toInt();
	}

	/**
	 * Arguments of mixed types: the string and the three ints become typed Variants, so the
	 * control receives integer values for param1 to param3 rather than text.
	 */
	public int ImprimeBmpEspecial(String param0, int param1, int param2, int param3) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ) ).toInt();
	}

	public int leituraMemoriaFiscalReducao(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * Eight arguments is the largest count this class passes to Dispatch.call. Methods with more
	 * arguments use Dispatch.callN with an array instead.
	 */
	public int registraVenda(String param0, String param1, String param2, String param3, String param4, String param5,
			String param6, String param7) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ), new Variant( param5 ),
				new Variant( param6 ), new Variant( param7 ) ).toInt();
	}

	/**
	 * Single-output query. Its text is returned as is, without the escaping that listToJs applies
	 * to multi-value results.
	 */
	public String inscricaoMunicipalMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.InscricaoMunicipalMFD( param0 );
				return param0.getBuffer();
			}
		});

	}

	/**
	 * A privileged native call whose single BemaString output becomes the returned string.
	 */
	public String verificaTotalizadoresNaoFiscais() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.VerificaTotalizadoresNaoFiscais( param0 );
				return param0.getBuffer();
			}
		});

	}

	/**
	 * The output holder is local to run, so concurrent calls do not share it, unlike the static
	 * params field.
	 */
	public String tamanhoTotalMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.TamanhoTotalMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Packs all seven arguments, nulls included, into an array for executeCommand2, so the control
	 * is always called with seven arguments whatever their values.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6) {

		return executeCommand2( command, new Object[] { param0, param1, param2, param3, param4, param5, param6 } );

	}

	/**
	 * The native call receives the holder, and the holder's buffer is returned.
	 */
	public String dataMovimento() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.DataMovimento( param0 );
				return param0.getBuffer();
			}
		});

	}

	public String verificaRelatorioGerencialMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.VerificaRelatorioGerencialMFD( param0 );
				return param0.getBuffer();
			}
		});

	}

	/**
	 * The boolean is wrapped in a boolean Variant, so the control receives a true or false value
	 * rather than a number or string.
	 */
	public int habilitaPresenterRetratil(boolean param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * The two strings are passed in order, and the control's reply is converted with toInt.
	 */
	public int fechaCupomResumido(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * A call without arguments. The method name is the only input, and the int reply is returned.
	 */
	public int fechaPortaSerial() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * A native text query wrapped in doPrivileged, like the other single-output queries.
	 */
	public String totalIcmsCupom() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.TotalIcmsCupom( param0 );
				return param0.getBuffer();
			}
		});

	}

	/**
	 * Integer query. getNumber reads the BemaInteger output holder, the value is boxed to satisfy
	 * PrivilegedAction<Integer>, and intValue unboxes it for the int return.
	 */
	public int verificaStatusCheque() {

		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {

				BemaInteger param0 = new BemaInteger();

				Bematech.VerificaStatusCheque( param0 );
				return param0.getNumber();
			}
		}).intValue();

	}

	public int cancelaImpressaoCheque() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * A single string argument wrapped in a Variant. The reply comes back through toInt.
	 */
	public int usaUnidadeMedida(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * The argument is parked in the static params field and read back inside run. It is cast to
	 * String there, so a non-String argument fails with a ClassCastException thrown out of
	 * doPrivileged.
	 */
	public String valorFormaPagamento(Object param0) {
		params = new Object[] { param0 };

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				String arg0 = (String) params[0];
				BemaString arg1 = new BemaString();

				// arg0 is the input and arg1 the output holder, whose buffer becomes the result.
				Bematech.ValorFormaPagamento( arg0, arg1 );
				return arg1.getBuffer();
			}
		});

	}

	/**
	 * The holder starts empty on every call, and whatever the native call writes is returned.
	 */
	public String versaoFirmwareMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VersaoFirmwareMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Two strings in order, sent straight to the COM control.
	 */
	public int efetuaFormaPagamentoIndice(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * An empty array sends the command with no arguments, through executeCommand2 and
	 * Dispatch.callN.
	 */
	public int executeCommand(String command) {

		return executeCommand2( command, new Object[] {} );

	}

	public String diagnose() {
		return "";
	}

	public int fechamentoDoDia() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * A privileged native query with one text output.
	 */
	public String numeroSubstituicoesProprietario() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroSubstituicoesProprietario( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Ten arguments are more than this class ever passes to Dispatch.call, so they go through
	 * callN as an array of Variants in parameter order.
	 */
	public int impressaoCarne(String param0, String param1, String param2, String param3, String param4, String param5,
			String param6, String param7, String param8, String param9) {
		return Dispatch.callN( ocxBematech, a.a( "" ), new Object[] { new Variant( param0 ), new Variant( param1 ), new Variant( param2 ),
				new Variant( param3 ), new Variant( param4 ), new Variant( param5 ), new Variant( param6 ), new Variant( param7 ),
				new Variant( param8 ), new Variant( param9 ) } ).toInt();
	}

	public int incluiCidadeFavorecido(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int relatorioMesasAbertasSerial() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * The output holder is filled by the native call and returned unescaped.
	 */
	public String dataMovimentoUltimaReducaoMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.DataMovimentoUltimaReducaoMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * The three output holders are read in the order the native call takes them and joined by
	 * listToJs. The caller therefore gets three values, in that order, separated by the listToJs
	 * separator.
	 */
	public String marcaModeloTipoImpressoraMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();
				BemaString arg1 = new BemaString();
				BemaString arg2 = new BemaString();

				Bematech.MarcaModeloTipoImpressoraMFD( arg0, arg1, arg2 );

				List< String > l = new ArrayList< String >();
				l.add( arg0.getBuffer() );
				l.add( arg1.getBuffer() );
				l.add( arg2.getBuffer() );
				return listToJs( l );
			}
		});

	}

	/**
	 * Four arguments are packed for executeCommand2. Its callN path imposes no limit on the
	 * argument count.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2, Object param3) {

		return executeCommand2( command, new Object[] { param0, param1, param2, param3 } );

	}

	/**
	 * Escapes text for the joined results. Carriage returns are dropped, a line feed gets one of
	 * two replacements chosen by encode0a, backslashes and both kinds of quote are replaced, and
	 * every other character is copied. Two regex replacements then run over the whole result. A
	 * null input yields an empty string.
	 */
	private String stringToJs(String v, boolean encode0a) {
		if ( v == null )
			return "";
		// The initial capacity equals the input length; longer replacements simply make the buffer
		// grow.
		StringBuffer ret = new StringBuffer( v.length() );
		char ca;
		for ( int i = 0, n = v.length(); i < n; i++ ) {
			switch ( ca = v.charAt( i ) ) {
				// In the shown code, listToJs always passes encode0a as false, so only the first
				// replacement is used. Example: "a\r\nb" loses the carriage return and becomes
				// "a", then the line-feed replacement, then "b".
				case '\n':
					if ( !encode0a )
						ret.append( a.a( "" ) );
					else
						ret.append( a.a( "" ) );
					break;
				// Carriage returns vanish entirely, so "\r\n" and "\n" produce the same output.
				case '\r':
					break;
				case '\\':
					ret.append( a.a( "" ) );
					break;
				case '\'':
					ret.append( a.a( "" ) );
					break;
				case '\"':
					ret.append( a.a( "" ) );
					break;
				default:
					ret.append( ca );
					break;
			}
		}
		// replaceAll treats its first argument as a regular expression. These passes run over the
		// escaped text, so they also see the characters the switch produced.
		return ret.toString().replaceAll( a.a( "" ), a.a( "" ) ).replaceAll( a.a( "" ), a.a( "" ) );
	}

	/**
	 * A text query run with this code's permissions, returning the buffer of the output holder.
	 */
	public String numeroCupom() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroCupom( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Called with no arguments. The integer reply is returned unchanged.
	 */
	public int abrePortaSerial() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int leituraX() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * Installs and registers the native files only when needed. Unless forced, it does nothing if
	 * this instance already installed them or the marker file under driverDir exists. Example: on
	 * a first init with no marker, it extracts and registers; a later unforced call just returns
	 * after setting extracted. A forced call always extracts and registers.
	 */
	private void installLib(boolean forced) {
		try {
			boolean no = extracted || exists( driverDir + a.a( "" ) );
			if ( forced || !no ) {
				extractLib();
				regsvr();
			}
			extracted = true;

		} catch ( Exception e ) {
			System.out.println( a.a( "" ) + e.getMessage() );
		}
	}

	/**
	 * A privileged native query with one output holder.
	 */
	public String dadosUltimaReducaoMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.DadosUltimaReducaoMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int programaTruncamento() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * The COM argument order differs from the Java signature: the int param5 goes last, after
	 * param6 to param8. The control therefore receives param0 to param4, then param6 to param8,
	 * then param5. Nine arguments go through callN.
	 */
	public int vendeItem(String param0, String param1, String param2, String param3, String param4, int param5,
			String param6, String param7, String param8) {
		return Dispatch.callN( ocxBematech, a.a( "" ), new Object[] { new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ), new Variant( param6 ),
				new Variant( param7 ), new Variant( param8 ), new Variant( param5 ) } ).toInt();
	}

	/**
	 * The int is wrapped in an integer Variant before dispatch.
	 */
	public int programaPresenterRetratil(int param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int relatorioGerencialTEF(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int ImprimeCodigoBarrasISBN(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * The output holder's text is returned as the method's result.
	 */
	public String LeituraChequeMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.LeituraChequeMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int imprimeCardapio() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * A string and an int, each passed as a Variant of its own type.
	 */
	public int programaAliquota(String param0, int param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * Eleven arguments are packed for executeCommand2. Its callN path takes any count, while
	 * executeCommand(String, Object[]) stops at eleven.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5,
			Object param6, Object param7, Object param8, Object param9, Object param10) {

		return executeCommand2( command, new Object[] { param0, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10 } );
	}

	/**
	 * A native text query run inside doPrivileged.
	 */
	public String tempoRestanteComprovanteMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.TempoRestanteComprovanteMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Runs only the cheque self-test and returns true whatever the commands returned. start calls
	 * this method when its applet parameter is true.
	 */
	public boolean autoTest() {

		autoTestCheque();

		return true;
	}

	/**
	 * Prints the integer results of three commands sent with one, six and no arguments. Each goes
	 * through executeCommand2, so a failure shows up as -1 in the output rather than as an
	 * exception.
	 */
	public boolean autoTestCheque() {
		System.out.println( a.a( "" ) );
		System.out.println( executeCommand( a.a( "" ), a.a( "" ) ) );
		System.out.println( executeCommand( a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ),
				a.a( "" ) ) );
		System.out.println( executeCommand( a.a( "" ) ) );
		return true;
	}

	/**
	 * Three strings in order, converted to Variants and dispatched.
	 */
	public int contaDividida(String param0, String param1, String param2) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ) ).toInt();
	}

	public int ImprimeCodigoBarrasPLESSEY(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public String modeloImpressora() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.MinutosLigada( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Two string arguments are passed positionally, and the int reply is returned.
	 */
	public int leituraMemoriaFiscalSerialData(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int dadosSintegra() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int ImprimeCodigoBarrasEAN8(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * The holder is created empty, and the native call's output is returned.
	 */
	public String verificaTruncamento() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaTruncamento( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * A single int argument becomes an integer Variant.
	 */
	public int SelectDithering(int param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * A single-output native query under doPrivileged.
	 */
	public String verificaFormasPagamentoMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaFormasPagamentoMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Chooses the system directory from environment variables: the first candidate when that path
	 * exists on disk, otherwise the second. If the checked variable is unset, getenv returns null
	 * and concatenation produces a path beginning with the text "null". That path does not exist,
	 * so the second candidate is chosen.
	 */
	private String winSystemDir() {
		String ret = "";
		if ( exists( System.getenv( a.a( "" ) ) + a.a( "" ) ) ) {
			ret = System.getenv( a.a( "" ) ) + a.a( "" );
		}
		else {
			ret = System.getenv( a.a( "" ) ) + a.a( "" );
		}
		return ret;
	}

	@SuppressWarnings("deprecation")
	private boolean exists(String path) {
		return new File( path ).exists();
	}

	public int usaComprovanteNaoFiscalVinculado(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * The text written into the holder is returned.
	 */
	public String totalLivreMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.TotalLivreMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int ImprimeCodigoBarrasEAN13(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * A privileged native query returning the holder's buffer.
	 */
	public String ultimoItemVendido() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.UltimoItemVendido( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Two strings are sent in order to the control.
	 */
	public int abreCupomRestaurante(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * Two arguments are packed into an array for executeCommand2.
	 */
	public int executeCommand(String command, Object param0, Object param1) {

		return executeCommand2( command, new Object[] { param0, param1 } );

	}

	/**
	 * A single-output query that gets its text through a BemaString holder.
	 */
	public String vendaBruta() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VendaBruta( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int programaHorarioVerao() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * Two output holders, joined in call order by listToJs.
	 */
	public String inicioFimCOOsMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();
				BemaString arg1 = new BemaString();

				Bematech.InicioFimCOOsMFD( arg0, arg1 );

				List< String > l = new ArrayList< String >();
				l.add( arg0.getBuffer() );
				l.add( arg1.getBuffer() );
				return listToJs( l );
			}
		});

	}

	/**
	 * A privileged native query returning its holder's text.
	 */
	public String numeroSerie() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroReducoes( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int resetaImpressora() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * The three integer outputs are boxed and joined. listToJs turns each into decimal text with
	 * toString before escaping. Example: outputs 6, 0 and 0 give "6", separator, "0", separator,
	 * "0".
	 */
	public String retornoImpressora() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaInteger arg0 = new BemaInteger();
				BemaInteger arg1 = new BemaInteger();
				BemaInteger arg2 = new BemaInteger();

				Bematech.RetornoImpressora( arg0, arg1, arg2 );

				List< java.io.Serializable > l = new ArrayList< java.io.Serializable >();
				l.add( arg0.getNumber() );
				l.add( arg1.getNumber() );
				l.add( arg2.getNumber() );
				return listToJs( l );
			}
		});

	}

	/**
	 * Uses the same static-field hand-off as valorFormaPagamento, but the cast to String happens
	 * inside the native call's argument list.
	 */
	public String valorFormaPagamentoMFD(Object param0) {
		params = new Object[] { param0 };

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg1 = new BemaString();

				Bematech.ValorFormaPagamentoMFD( (String) params[0], arg1 );
				return arg1.getBuffer();
			}
		});

	}

	/**
	 * Two integer outputs, boxed and joined in the order the native call takes them.
	 */
	public String flagsVinculacaoIss() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaInteger arg0 = new BemaInteger();
				BemaInteger arg1 = new BemaInteger();

				Bematech.FlagsVinculacaoIss( arg0, arg1 );

				List< java.io.Serializable > l = new ArrayList< java.io.Serializable >();
				l.add( arg0.getNumber() );
				l.add( arg1.getNumber() );
				return listToJs( l );
			}
		});

	}

	/**
	 * The int is passed as an integer Variant, and the reply comes back through toInt.
	 */
	public int configuraModeloImpressora(int param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Two text outputs are joined by listToJs, first holder first.
	 */
	public String dataHoraImpressora() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();
				BemaString arg1 = new BemaString();

				Bematech.DataHoraImpressora( arg0, arg1 );

				List< String > l = new ArrayList< String >();
				l.add( arg0.getBuffer() );
				l.add( arg1.getBuffer() );
				return listToJs( l );
			}
		});

	}

	public int Status_Porta() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * Two strings, dispatched positionally.
	 */
	public int aberturaDoDia(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int autenticacao() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * Six arguments are packed for executeCommand2, and any exception there becomes -1.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5) {

		return executeCommand2( command, new Object[] { param0, param1, param2, param3, param4, param5 } );

	}

	/**
	 * The input string travels through params and is cast inside run. The second holder carries
	 * the output.
	 */
	public String numeroSerieDescriptografado(Object param0) {
		params = new Object[] { param0 };

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				String arg0 = (String) params[0];
				BemaString arg1 = new BemaString();

				Bematech.NumeroSerieDescriptografado( arg0, arg1 );
				return arg1.getBuffer();
			}
		});

	}

	/**
	 * The boolean becomes a boolean Variant.
	 */
	public int habilitaExtratoLongo(boolean param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int efetuaFormaPagamentoIndiceDescricaoForma(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * Text query. The holder's content is returned without escaping.
	 */
	public String versaoFirmware() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VersaoFirmware( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public String tempoOperacionalMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.TempoOperacionalMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int finalizaModoTEF() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * A privileged native text query.
	 */
	public String numeroIntervencoes() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroIntervencoes( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Four integer outputs, joined in order into one string.
	 */
	public String verificaEstadoImpressoraMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaInteger arg0 = new BemaInteger();
				BemaInteger arg1 = new BemaInteger();
				BemaInteger arg2 = new BemaInteger();
				BemaInteger arg3 = new BemaInteger();

				Bematech.VerificaEstadoImpressoraMFD( arg0, arg1, arg2, arg3 );

				List< java.io.Serializable > l = new ArrayList< java.io.Serializable >();
				l.add( arg0.getNumber() );
				l.add( arg1.getNumber() );
				l.add( arg2.getNumber() );
				l.add( arg3.getNumber() );
				return listToJs( l );
			}
		});

	}

	/**
	 * Four strings in order, sent as Variants.
	 */
	public int conferenciaMesa(String param0, String param1, String param2, String param3) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ) ).toInt();
	}

	/**
	 * Runs a fixed sequence of external commands built around systemDir, waiting for each to end
	 * before starting the next, so they run strictly one after another. The first command has its
	 * own try block, so its failure does not stop the rest. In the second block, the first
	 * exception skips every command after it. Exit values are not examined.
	 */
	private void regsvr() {
		System.out.println( a.a( "" ) );
		try {
			Runtime rt = Runtime.getRuntime();
			Process pr;

			pr = rt.exec( a.a( "" ) + systemDir + a.a( "" ) );
			// waitFor blocks the calling thread until the command ends, so during init the applet
			// waits here.
			pr.waitFor();
		}
		catch ( Exception e ) {
			System.out.println( a.a( "" ) + e.getMessage() );
		}

		try {
			System.out.println( a.a( "" ) );
			Runtime rt = Runtime.getRuntime();
			Process pr;

			pr = rt.exec( a.a( "" ) + systemDir + a.a( "" ) );
			pr.waitFor();

			System.out.println( a.a( "" ) );
			pr = rt.exec( a.a( "" ) + systemDir + a.a( "" ) );
			pr.waitFor();

			pr = rt.exec( a.a( "" ) + systemDir + a.a( "" ) );
			pr.waitFor();

			pr = rt.exec( a.a( "" ) + systemDir + a.a( "" ) );
			pr.waitFor();

			System.out.println( a.a( "" ) );
			pr = rt.exec( a.a( "" ) + systemDir + a.a( "" ) );
			pr.waitFor();
		}
		catch ( Exception e ) {
			System.out.println( a.a( "" ) + e.getMessage() );
		}

	}

	/**
	 * Three string arguments, passed in order.
	 */
	public int efetuaFormaPagamentoDescricaoForma(String param0, String param1, String param2) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ) ).toInt();
	}

	public int abreCupom(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int programaMoedaSingula(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * A single-output native query.
	 */
	public String minutosImprimindo() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.MinutosImprimindo( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int habilitaEsperaImpressao(boolean param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int AjustaLarguraPapel(int param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Makes sure the archive is on disk, downloading it from a path relative to the applet's code
	 * base only when it is missing, then extracts seventeen entries: one into driverDir, one into
	 * windowsDir and the rest into systemDir. extract skips targets that already exist and
	 * swallows its own errors, so one bad entry does not stop the others.
	 */
	private void extractLib() throws Exception {

		// Creates the directory tree for the local archive first, so that download can open its
		// target file.
		new File( System.getProperty( a.a( "" ) ) + a.a( "" ) ).mkdirs();

		// Uses the same system-property base as the directory above. Because download only runs
		// when this file is missing, the archive fetched once is reused on later runs.
		File file = new File( System.getProperty( a.a( "" ) ) + a.a( "" ) );
		System.out.print( file.getAbsolutePath() );
		System.out.println( a.a( "" ) + file.exists() );
		if ( !file.exists() ) {
			// Resolved against getCodeBase, so the archive is fetched from the location the applet
			// was loaded from.
			URL codebase = new URL( getCodeBase(), a.a( "" ) );

			download( codebase.toString(), file.getPath() );
		}

		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), driverDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		extract( file, a.a( "" ), systemDir );
		// windowsDir returns null when its variable is unset. new File(null, name) then treats the
		// entry name as a path relative to the current directory.
		extract( file, a.a( "" ), windowsDir() );
		extract( file, a.a( "" ), systemDir );
	}

	/**
	 * A native query returning its output holder's text.
	 */
	public String numeroSerieMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroSerieMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * One argument, wrapped in an array for executeCommand2.
	 */
	public int executeCommand(String command, Object param0) {

		return executeCommand2( command, new Object[] { param0 } );

	}

	public String contadoresTotalizadoresNaoFiscaisMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ContadoresTotalizadoresNaoFiscaisMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * A privileged native call with a single text result.
	 */
	public String numeroOperacoesNaoFiscais() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroOperacoesNaoFiscais( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int le_Status() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * The output holder's buffer is the result.
	 */
	public String verificaRecebimentoNaoFiscal() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaRecebimentoNaoFiscal( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * The argument passes through the static params field and is cast to String inside the native
	 * call.
	 */
	public String valorTotalizadorNaoFiscalMFD(Object param0) {
		params = new Object[] { param0 };

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg1 = new BemaString();

				Bematech.ValorTotalizadorNaoFiscalMFD( (String) params[0], arg1 );
				return arg1.getBuffer();
			}
		});

	}

	public int programaArredondamento() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int abreConferenciaMesa(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Text query run inside doPrivileged.
	 */
	public String verificaSensorPoucoPapelMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaSensorPoucoPapelMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public String reducoesRestantesMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ReducoesRestantesMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public String verificaCancelamentoCupom2HorasMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaCancelamentoCupom2HorasMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Integer query. The boxed value from getNumber is unboxed by intValue.
	 */
	public int verificaReducaoZAutomatica() {

		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {

				BemaInteger param0 = new BemaInteger();

				Bematech.VerificaReducaoZAutomatica( param0 );
				return param0.getNumber();
			}
		}).intValue();

	}

	/**
	 * Five ints, each wrapped in an integer Variant.
	 */
	public int ConfiguraCodigoBarras(int param0, int param1, int param2, int param3, int param4) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ) ).toInt();
	}

	/**
	 * A string and an int, sent in that order.
	 */
	public int comandoTX(String param0, int param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int fechaComprovanteNaoFiscalVinculado() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int imprimeCopiaCheque() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * A single-output text query.
	 */
	public String verificaTotalizadoresNaoFiscaisMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.VerificaTotalizadoresNaoFiscaisMFD( param0 );
				return param0.getBuffer();
			}
		});

	}

	public String simboloMoeda() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.SimboloMoeda( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Eight arguments still go through executeCommand2 and callN, even though Dispatch.call could
	 * take eight; every fixed-arity overload uses that path.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5,
			Object param6, Object param7) {

		return executeCommand2( command, new Object[] { param0, param1, param2, param3, param4, param5, param6, param7 } );
	}

	public String acrescimos() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.Acrescimos( param0 );
				return param0.getBuffer();
			}
		});

	}

	/**
	 * Two text outputs, joined in order by listToJs.
	 */
	public String CGCIE() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();
				BemaString arg1 = new BemaString();

				Bematech.CGC_IE( arg0, arg1 );

				List< String > l = new ArrayList< String >();
				l.add( arg0.getBuffer() );
				l.add( arg1.getBuffer() );
				return listToJs( l );
			}
		});

	}

	public int cancelaCupom() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int imprimeConfiguracoesImpressora() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * Integer query; intValue unboxes the boxed result of the privileged action.
	 */
	public int flagsFiscais() {
		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {

				BemaInteger param0 = new BemaInteger();

				Bematech.FlagsFiscais( param0 );
				return param0.getNumber();
			}
		}).intValue();

	}

	public String comprovantesNaoFiscaisNaoEmitidosMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ComprovantesNaoFiscaisNaoEmitidosMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Three arguments, forwarded as an array.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2) {

		return executeCommand2( command, new Object[] { param0, param1, param2 } );

	}

	public String numeroSerieMemoriaMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroSerieMemoriaMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Boolean argument, passed as a boolean Variant.
	 */
	public int acionaGuilhotina(boolean param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int fechaRelatorioGerencial() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * Twelve arguments. That is more than executeCommand(String, Object[]) accepts, but
	 * executeCommand2 forwards any count to callN.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5,
			Object param6, Object param7, Object param8, Object param9, Object param10, Object param11) {

		return executeCommand2( command, new Object[] { param0, param1, param2, param3, param4, param5, param6, param7, param8, param9, param10,
				param11 } );
	}

	public String contadorOperacoesNaoFiscaisCanceladasMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ContadorOperacoesNaoFiscaisCanceladasMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int configuraTamanhoExtrato(int param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Six strings, the same arity as fechaCupom.
	 */
	public int fechaCupomRestaurante(String param0, String param1, String param2, String param3, String param4, String param5) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ), new Variant( param5 ) ).toInt();
	}

	/**
	 * Output holder read back after the native call.
	 */
	public String numeroCaixa() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroCaixa( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public String cancelamentos() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.Cancelamentos( param0 );
				return param0.getBuffer();
			}
		});

	}

	public int alteraSimboloMoeda(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public String UFProprietarioMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.UFProprietarioMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int relatorioTipo60Mestre() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * BemaInteger output holder; its value is boxed and then unboxed for the int return.
	 */
	public int verificaFlagCorteMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {

				BemaInteger param0 = new BemaInteger();

				Bematech.VerificaFlagCorteMFD( param0 );
				return param0.getNumber();
			}
		}).intValue();

	}

	/**
	 * Three integer outputs, joined in order.
	 */
	public String verificaEstadoImpressora() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaInteger arg0 = new BemaInteger();
				BemaInteger arg1 = new BemaInteger();
				BemaInteger arg2 = new BemaInteger();

				Bematech.VerificaEstadoImpressora( arg0, arg1, arg2 );

				List< java.io.Serializable > l = new ArrayList< java.io.Serializable >();
				l.add( arg0.getNumber() );
				l.add( arg1.getNumber() );
				l.add( arg2.getNumber() );
				return listToJs( l );
			}
		});

	}

	/**
	 * Four ints followed by a string, each wrapped as a typed Variant.
	 */
	public int ImprimeCodigoBarrasPDF417(int param0, int param1, int param2, int param3, String param4) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ) ).toInt();
	}

	/**
	 * Order matters here. The directories are set before installLib uses them, and
	 * ComThread.InitSTA runs before any ActiveXComponent is created. Both applet parameters go
	 * through Boolean.parseBoolean, so a missing parameter reads as false.
	 */
	@Override
	public void init() {
		System.out.println( a.a( "" ) );
		boolean extractAllJacobVars = Boolean.parseBoolean( getParameter( a.a( "" ) ) );
		boolean is64Bit = Boolean.parseBoolean( getParameter( a.a( "" ) ) );

		systemDir = winSystemDir();
		// driverDir is built from systemDir, so winSystemDir must run first.
		driverDir = systemDir + a.a( "" );
		// An unforced install, which only runs when the marker file is absent and nothing was
		// installed earlier.
		installLib( false );
		// Puts the current thread into a COM single-threaded apartment; creating ActiveXComponent
		// below needs COM initialised on this thread.
		ComThread.InitSTA();

		// If creating the component fails, the libraries are reinstalled and the creation retried
		if ( extractAllJacobVars ) {
			// When this flag is true, a component is created here, and the if/else below then
			// creates another and stores it in ocxBematech in its place.
			try {
				System.out.println( a.a( "" ) );
				ocxBematech = new ActiveXComponent( "" );
			}
			catch ( Exception e ) {
				// The retry reinstalls with forced set to true and makes one more attempt. A
				// second failure propagates out of init.
				installLib( true );
				ocxBematech = new ActiveXComponent( "" );
			}
		}
		// Exactly one of these two branches runs, so when init completes normally, ocxBematech
		// holds the component created in this if/else.
		if ( is64Bit ) {
			try {
				System.out.println( a.a( "" ) );
				ocxBematech = new ActiveXComponent( "" );
			}
			catch ( Exception e ) {
				installLib( true );
				ocxBematech = new ActiveXComponent( "" );
			}
		}
		else {
			try {
				System.out.println( a.a( "" ) );
				ocxBematech = new ActiveXComponent( "" );
			}
			catch ( Exception e ) {
				installLib( true );
				ocxBematech = new ActiveXComponent( "" );
			}
		}
	}

	public HTMLBematechPrinterApplet() {
		super();
	}

	/**
	 * One string argument, and an int reply through toInt.
	 */
	public int relatorioGerencial(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int linhasEntreCupons(int param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public String numeroCuponsCancelados() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroCuponsCancelados( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Sends three commands with one, nine and six arguments and prints their results. It returns
	 * true regardless of those results.
	 */
	public boolean autoTestVenda() {
		System.out.println( executeCommand( a.a( "" ), a.a( "" ) ) );
		System.out.println( executeCommand( a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ),
				a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ) ) );
		System.out.println( executeCommand( a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ), a.a( "" ),
				a.a( "" ) ) );
		return true;
	}

	public int aumentaDescricaoItem(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int ImprimeCodigoBarrasUPCE(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int verificaImpressoraLigada() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * Two text outputs, joined in the order the native call fills them.
	 */
	public String inicioFimGTsMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();
				BemaString arg1 = new BemaString();

				Bematech.InicioFimGTsMFD( arg0, arg1 );

				List< String > l = new ArrayList< String >();
				l.add( arg0.getBuffer() );
				l.add( arg1.getBuffer() );
				return listToJs( l );
			}
		});

	}

	/**
	 * Copies one archive entry into dstDir under the same relative name, and only when the target
	 * does not exist yet, so existing files are never overwritten. A forced install therefore only
	 * restores missing files. Any failure, such as an entry absent from the archive, is printed
	 * and swallowed.
	 */
	private void extract(File fileJar, String srcPath, String dstDir) throws Exception {
		try {
			File file = new File( dstDir, srcPath );
			System.out.print( file.getAbsolutePath() );
			// The printed flag is the archive's existence, not the target's.
			System.out.println( a.a( "" ) + fileJar.exists() );
			if ( !file.exists() ) {
				JarFile jarFile = new JarFile( fileJar );

				ZipEntry entry = jarFile.getEntry( srcPath );
				InputStream is = new BufferedInputStream( jarFile.getInputStream( entry ) );
				OutputStream os = new BufferedOutputStream( new FileOutputStream( file ) );

				// Copies in 2048-byte chunks. read returns -1 at the end of the stream, which ends
				// the loop.
				byte[] data = new byte[2048];
				int length;
				while ( ( length = is.read( data ) ) > 0 ) {
					os.write( data, 0, length );
				}
				// Flushing before close makes sure the last buffered bytes reach the file.
				os.flush();
				os.close();
				is.close();
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Single text output from the native call.
	 */
	public String verificaFormasPagamento() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.VerificaFormasPagamento( param0 );
				return param0.getBuffer();
			}
		});

	}

	public String minutosEmitindoDocumentosFiscaisMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.MinutosEmitindoDocumentosFiscaisMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Privileged query; the holder's text is returned unescaped.
	 */
	public String valorPagoUltimoCupom() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ValorPagoUltimoCupom( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public String subTotalComprovanteNaoFiscalMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.SubTotalComprovanteNaoFiscalMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int iniciaModoTEF() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public String contadorRelatoriosGerenciaisMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ContadorRelatoriosGerenciaisMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * A native query with one output holder.
	 */
	public String verificaAliquotasIss() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaAliquotasISS( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int cardapioPelaSerial() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int cancelaItemGenerico(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Nine arguments, forwarded as an array to executeCommand2.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5,
			Object param6, Object param7, Object param8) {

		return executeCommand2( command, new Object[] { param0, param1, param2, param3, param4, param5, param6, param7, param8 } );
	}

	public String contadorComprovantesCreditoMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ContadorComprovantesCreditoMFD( arg0 );
				return arg0.getBuffer();

			}
		});

	}

	/**
	 * Joins the elements' string forms, each escaped by stringToJs, with a separator between
	 * neighbours and none after the last. An empty list gives an empty string. Example: [3, 0, 1]
	 * gives "3", separator, "0", separator, "1".
	 */
	private String listToJs(List< ? > list) {
		String ret = "";
		int listSize = 0;
		if ( ( listSize = list.size() ) > 0 ) {
			ret = "";
			for ( int i = 0; i < listSize; i++ ) {
				ret += stringToJs( list.get( i ).toString(), false );
				// Comparing against listSize - 1 is what keeps the separator off the end.
				if ( i != listSize - 1 )
					ret += a.a( "" );
			}
			ret += "";
		}
		return ret;
	}

	public String CNPJMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.CNPJMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Three strings, sent in order.
	 */
	public int fechaConferenciaMesa(String param0, String param1, String param2) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ) ).toInt();
	}

	public String contadoresTotalizadoresNaoFiscais() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ContadoresTotalizadoresNaoFiscais( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public String verificaTotalizadoresParciaisMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaTotalizadoresParciaisMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int ImprimeCodigoBarrasCODE39(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Twelve Variants are passed through callN.
	 */
	public int abreBilhetePassagem(String param0, String param1, String param2, String param3, String param4, String param5, String param6,
			String param7, String param8, String param9, String param10, String param11) {
		return Dispatch.callN( ocxBematech, "",
				new Object[] { new Variant( param0 ), new Variant( param1 ), new Variant( param2 ), new Variant( param3 ), new Variant( param4 ),
						new Variant( param5 ), new Variant( param6 ), new Variant( param7 ), new Variant( param8 ), new Variant( param9 ),
						new Variant( param10 ), new Variant( param11 ) } ).toInt();
	}

	/**
	 * Four integer outputs, joined in order like verificaEstadoImpressoraMFD.
	 */
	public String retornoImpressoraMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaInteger arg0 = new BemaInteger();
				BemaInteger arg1 = new BemaInteger();
				BemaInteger arg2 = new BemaInteger();
				BemaInteger arg3 = new BemaInteger();

				Bematech.RetornoImpressoraMFD( arg0, arg1, arg2, arg3 );

				List< java.io.Serializable > l = new ArrayList< java.io.Serializable >();
				l.add( arg0.getNumber() );
				l.add( arg1.getNumber() );
				l.add( arg2.getNumber() );
				l.add( arg3.getNumber() );
				return listToJs( l );
			}
		});

	}

	/**
	 * Chooses a Dispatch overload by the array length. Zero to eight arguments use Dispatch.call
	 * with each element wrapped in a Variant, nine to eleven use callN with the raw array, and any
	 * other length prints a message and returns -1. Example: twelve arguments match no case and
	 * give -1. A null array throws inside the try when its length is read, so it also returns -1.
	 */
	public int executeCommand(String command, final Object[] params) {
		// The privileged action reads the command and its arguments from the static fields
		HTMLBematechPrinterApplet.cmd = command;
		HTMLBematechPrinterApplet.params = params;

		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {
				String command = HTMLBematechPrinterApplet.cmd;
				Object[] params = HTMLBematechPrinterApplet.params;
				try {
					switch ( params.length ) {
						case 0:
							return Dispatch.call( ocxBematech, command ).toInt();
						case 1:
							return Dispatch.call( ocxBematech, command, new Variant( params[0] ) ).toInt();
						case 2:
							return Dispatch.call( ocxBematech, command, new Variant( params[0] ), new Variant( params[1] ) ).toInt();
						case 3:
							return Dispatch.call( ocxBematech, command, new Variant( params[0] ), new Variant( params[1] ),
									new Variant( params[2] ) ).toInt();
						case 4:
							return Dispatch.call( ocxBematech, command, new Variant( params[0] ), new Variant( params[1] ),
									new Variant( params[2] ), new Variant( params[3] ) ).toInt();
						case 5:
							return Dispatch.call( ocxBematech, command, new Variant( params[0] ), new Variant( params[1] ),
									new Variant( params[2] ), new Variant( params[3] ), new Variant( params[4] ) ).toInt();
						case 6:
							return Dispatch.call( ocxBematech, command, new Variant( params[0] ), new Variant( params[1] ),
									new Variant( params[2] ), new Variant( params[3] ), new Variant( params[4] ), new Variant( params[5] ) ).toInt();
						case 7:
							return Dispatch.call( ocxBematech, command, new Variant( params[0] ), new Variant( params[1] ),
									new Variant( params[2] ), new Variant( params[3] ), new Variant( params[4] ), new Variant( params[5] ),
									new Variant( params[6] ) ).toInt();
						case 8:
							return Dispatch.call( ocxBematech, command, new Variant( params[0] ), new Variant( params[1] ),
									new Variant( params[2] ), new Variant( params[3] ), new Variant( params[4] ), new Variant( params[5] ),
									new Variant( params[6] ), new Variant( params[7] ) ).toInt();
						case 9:
						case 10:
						case 11:
							// callN receives the original objects, not Variants, unlike the cases
							// above.
							return Dispatch.callN( ocxBematech, command, params ).toInt();
					}
				}
				catch ( Exception exc ) {
					System.out.println( exc.getMessage() );
					return -1;
				}

				// Reached only when no case matched, that is, for twelve or more elements.
				System.out.println( a.a( "" ) + params.length );
				return -1;
			}
		}).intValue();

	}

	public int relatorioTipo60Analitico() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int leituraMemoriaFiscalData(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int verificaPapelPresenter() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * Integer query, unboxed with intValue.
	 */
	public int verificaTipoImpressora() {

		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {

				BemaInteger param0 = new BemaInteger();

				Bematech.VerificaTipoImpressora( param0 );
				return param0.getNumber();
			}
		}).intValue();

	}

	/**
	 * Text query using a BemaString output holder.
	 */
	public String minutosLigada() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();
				Bematech.MinutosLigada( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int BematechTX(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int ImprimeCodigoBarrasCODE128(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Two strings are passed in order to the control.
	 */
	public int reducaoZ(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * A string and an int, passed as typed Variants.
	 */
	public int ImprimeBitmap(String param0, int param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public String contadorBilhetePassagem() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();
				Bematech.ContadorBilhetePassagem( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int suprimento(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int acionaGaveta() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int efetuaFormaPagamento(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * Native text query run inside doPrivileged.
	 */
	public String descontos() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.Descontos( param0 );
				return param0.getBuffer();
			}
		});

	}

	public int documentInserted() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * Three string arguments, in order.
	 */
	public int recebimentoNaoFiscal(String param0, String param1, String param2) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ) ).toInt();
	}

	public int programaCaracterAutenticacao(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Five strings are sent positionally.
	 */
	public int transferenciaItem(String param0, String param1, String param2, String param3, String param4) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ) ).toInt();
	}

	public int leituraMemoriaFiscalSerialReducao(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * Five arguments, forwarded as an array to executeCommand2.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2, Object param3, Object param4) {

		return executeCommand2( command, new Object[] { param0, param1, param2, param3, param4 } );

	}

	public int fechaCupom(String param0, String param1, String param2, String param3, String param4, String param5) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ), new Variant( param5 ) ).toInt();
	}

	public String verificaEpromConectada() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaEpromConectada( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int ImprimeCodigoBarrasITF(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Seven strings in order, within the eight that Dispatch.call is used with here.
	 */
	public int fechaCupomContaDividida(String param0, String param1, String param2, String param3, String param4, String param5, String param6) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ), new Variant( param5 ), new Variant( param6 ) ).toInt();
	}

	public int espacoEntreLinhas(int param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Streams the URL's bytes into target in 32-byte chunks until read returns -1. The target file
	 * is opened before the URL, so it is created, possibly empty, even when the connection then
	 * fails. Exceptions propagate to extractLib and from there to installLib.
	 */
	private void download(String source, String target) throws Exception {
		System.out.println( a.a( "" ) + source );
		OutputStream os = new FileOutputStream( new File( target ) );
		URL url = new URL( source );
		byte[] data = new byte[32];
		int length;
		InputStream is = url.openStream();
		while ( ( length = is.read( data ) ) != -1 ) {
			os.write( data, 0, length );
		}
		os.flush();
		os.close();
		is.close();
	}

	/**
	 * Six strings, sent in order.
	 */
	public int imprimeCheque(String param0, String param1, String param2, String param3, String param4, String param5) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ), new Variant( param5 ) ).toInt();
	}

	public String verificaModoOperacao() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaModoOperacao( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Integer query; its BemaInteger value is boxed, then unboxed.
	 */
	public int monitoramentoPapel() {

		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {

				BemaInteger param0 = new BemaInteger();

				Bematech.MonitoramentoPapel( param0 );
				return param0.getNumber();
			}
		}).intValue();

	}

	public int forcaImpactoAgulhas(int param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public String dadosUltimaReducao() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.DadosUltimaReducao( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public String inscricaoEstadualMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.InscricaoEstadualMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Eight strings, the most this class passes through Dispatch.call.
	 */
	public int cancelaVenda(String param0, String param1, String param2, String param3, String param4, String param5, String param6,
			String param7) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ), new Variant( param5 ), new Variant( param6 ),
				new Variant( param7 ) ).toInt();
	}

	public String verificaRecebimentoNaoFiscalMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaRecebimentoNaoFiscalMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public String numeroReducoes() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroReducoes( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	/**
	 * Two text outputs, joined by listToJs in the order the native call fills them.
	 */
	public String dataHoraReducao() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();
				BemaString arg1 = new BemaString();

				Bematech.DataHoraReducao( arg0, arg1 );

				List< String > l = new ArrayList< String >();
				l.add( arg0.getBuffer() );
				l.add( arg1.getBuffer() );
				return listToJs( l );
			}
		});

	}

	public String verificaDepartamentos() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaDepartamentos( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int abreComprovanteNaoFiscalVinculado(String param0, String param1, String param2) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ) ).toInt();
	}

	/**
	 * Nine arguments, so callN with an array of Variants in Java parameter order; unlike
	 * vendeItem, nothing is reordered.
	 */
	public int vendeItemDepartamento(String param0, String param1, String param2, String param3, String param4, String param5, String param6,
			String param7, String param8) {
		return Dispatch.callN( ocxBematech, a.a( "" ),
				new Object[] { new Variant( param0 ), new Variant( param1 ), new Variant( param2 ), new Variant( param3 ), new Variant( param4 ),
						new Variant( param5 ), new Variant( param6 ), new Variant( param7 ), new Variant( param8 ) } ).toInt();
	}

	public String clicheProprietario() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ClicheProprietario( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int imprimeDepartamentos() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int le_Status_Gaveta() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	/**
	 * The same static hand-off as executeCommand, except that every length goes through
	 * Dispatch.callN, so there is no limit on the argument count. Any exception is printed and
	 * returned as -1. All the fixed-arity executeCommand overloads take this path.
	 */
	public int executeCommand2(String command, final Object[] params) {
		HTMLBematechPrinterApplet.cmd = command;
		HTMLBematechPrinterApplet.params = params;

		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {
				String command = HTMLBematechPrinterApplet.cmd;
				Object[] params = HTMLBematechPrinterApplet.params;
				try {
					return Dispatch.callN( ocxBematech, command, params ).toInt();
				}
				catch ( Exception exc ) {
					System.out.println( exc.getMessage() );
					return -1;
				}
			}
		}).intValue();

	}

	public int terminaFechamentoCupom(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Returns void; the control's reply is discarded.
	 */
	public void formataTX(String param0, int param1, boolean param2, boolean param3, boolean param4, boolean param5) {
		Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ), new Variant( param2 ),
				new Variant( param3 ), new Variant( param4 ), new Variant( param5 ) );
	}

	/**
	 * The Variant is created by reference (the true flag), so the COM method can write an integer
	 * into it. getIntRef reads that value back, and the call's own return value is ignored.
	 */
	public int verificaEstadoGaveta() {

		final Variant r = new Variant( 0, true );
		Dispatch.call( ocxBematech, a.a( "" ), r );
		return r.getIntRef();
	}

	public int registroVendaSerial(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int fechaRelatorioXouZ() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int nomeiaDepartamento(int param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int iniciaFechamentoCupom(String param0, String param1, String param2) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ) ).toInt();
	}

	/**
	 * Returns the raw environment value, which is null when the variable is unset.
	 */
	private String windowsDir() {
		return System.getenv( a.a( "" ) );
	}

	/**
	 * The control's reply is discarded.
	 */
	public void fechaPorta() {
		Dispatch.call( ocxBematech, a.a( "" ) );
	}

	public String contadorFitaDetalheMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ContadorFitaDetalheMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int relatorioMesasAbertas(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public String grandeTotalUltimaReducaoMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.GrandeTotalUltimaReducaoMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int usaComprovanteNaoFiscalVinculadoTEF(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int caracterGrafico(String param0, int param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int ImprimeCodigoBarrasMSI(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int iniciaPorta(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int sangria(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * An int then a string, each as a typed Variant.
	 */
	public int nomeiaTotalizadorNaoSujeitoIcms(int param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int programaMoedaPlural(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public int ImprimeCodigoBarrasUPCA(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Five strings, sent in order.
	 */
	public int infoBalanca(String param0, String param1, String param2, String param3, String param4) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ),
				new Variant( param2 ), new Variant( param3 ), new Variant( param4 ) ).toInt();
	}

	public int autenticaDoc(String param0, int param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	public int ImprimeCodigoBarrasCODABAR(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	/**
	 * Ten arguments, packed for executeCommand2.
	 */
	public int executeCommand(String command, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5,
			Object param6, Object param7, Object param8, Object param9) {

		return executeCommand2( command, new Object[] { param0, param1, param2, param3, param4, param5, param6, param7, param8, param9 } );

	}

	public int cancelaItemAnterior() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public String subTotal() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();
				Bematech.SubTotal( param0 );
				return param0.getBuffer();
			}
		});

	}

	public String grandeTotal() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString param0 = new BemaString();

				Bematech.GrandeTotal( param0 );
				return param0.getBuffer();
			}
		});

	}

	/**
	 * Integer query, boxed in run and unboxed by intValue.
	 */
	public int statusEstendidoMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<Integer>() {
			@Override
			public Integer run() {

				BemaInteger param0 = new BemaInteger();

				Bematech.StatusEstendidoMFD( param0 );
				return param0.getNumber();
			}
		}).intValue();

	}

	/**
	 * Runs the self-test each time the applet starts, but only when its parameter parses as true;
	 * a missing parameter reads as false.
	 */
	@Override
	public void start() {
		if ( Boolean.parseBoolean( getParameter( a.a( "" ) ) ) )
			this.autoTest();
	}

	public int leituraXSerial() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public String dataHoraUltimoDocumentoMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.DataHoraUltimoDocumentoMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int ImprimeCodigoBarrasCODE93(String param0) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ) ).toInt();
	}

	public String contadorCupomFiscalMFD() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.ContadorCupomFiscalMFD( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int registrosTipo60() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public String verificaIndiceAliquotasIss() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.VerificaIndiceAliquotasIss( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public String numeroLoja() {

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				BemaString arg0 = new BemaString();

				Bematech.NumeroLoja( arg0 );
				return arg0.getBuffer();
			}
		});

	}

	public int mapaResumo() {
		return Dispatch.call( ocxBematech, a.a( "" ) ).toInt();
	}

	public int fechaCupomResumidoRestaurante(String param0, String param1) {
		return Dispatch.call( ocxBematech, a.a( "" ), new Variant( param0 ), new Variant( param1 ) ).toInt();
	}

	/**
	 * The argument passes through the static params field and is cast to String inside run, where
	 * a non-String value throws ClassCastException.
	 */
	public String valorTotalizadorNaoFiscal(Object param0) {
		params = new Object[] { param0 };

		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				String arg0 = (String) params[0];
				BemaString arg1 = new BemaString();

				Bematech.ValorTotalizadorNaoFiscal( arg0, arg1 );
				return arg1.getBuffer();
			}
		});

	}
}
