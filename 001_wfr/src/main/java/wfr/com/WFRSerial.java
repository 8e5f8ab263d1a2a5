/*
 * Validates a license serial key against a configured system code and customer name, and on
 * success records the key's expiry date. The caller sets the customer name and system code first;
 * setNomeEntidade derives the 15-character customer digest that setChaveSerial later compares
 * against. setChaveSerial checks length and alphabet, reverses the position-dependent shift in
 * ascToAlpha, and splits the result into fixed-width fields. It then checks the two check digits,
 * the system code and the customer digest, and turns the day count into a Calendar. Every
 * validation failure raised through makeErrorIf is a WFRSystemExpired carrying the customer name.
 */
package wfr.com;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRSystemExpired;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class WFRSerial {
    private final int TAM_RANDOMICO = 1;
    private final int TAM_DATA_VALIDADE = 4;
    private final int TAM_CODIGO_SISTEMA = 3;
    private final int TAM_ABREV_ENTIDADE = 15;
    private final int TAM_NUM_CHECK      = 2;
    /**
     * Total key length is 25: one shift character followed by 24 encoded characters holding the
     * date (4), system (3), customer (15) and check (2) fields.
     */
    private final int TAM_CHAVE_SERIAL   = TAM_DATA_VALIDADE +
                                           TAM_CODIGO_SISTEMA +
                                           TAM_ABREV_ENTIDADE +
                                           TAM_NUM_CHECK +
                                           TAM_RANDOMICO;

    /**
     * The 36-symbol alphabet that every key character must belong to; a symbol's index is its
     * numeric value in the shift cipher.
     */
    private final String ALPHA_CHARS  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private String fCodigoSistema;
    private String fNomeEntidade;
    private String fEntidadeAbreviada;
    private Calendar fDataValidade;

    private static Logger logger = Logger.getLogger(WFRSerial.class);

    public WFRSerial() {
    }

    public String getNomeEntidade() {
        return fNomeEntidade;
    }

    public void setNomeEntidade(String aNomeEntidadeRelativo) throws Exception {
        if (aNomeEntidadeRelativo == null || aNomeEntidadeRelativo.length() == 0)
            throw new WFRException(ExceptionMessage.ERROR_EMPTY_CUSTOMER_NAME_NOT_ALLOWED);
        fNomeEntidade = aNomeEntidadeRelativo.toUpperCase();
        // The digest is recomputed on every name change, so fEntidadeAbreviada always matches the
        // current uppercased name.
        fEntidadeAbreviada = codificaNomeEntidade();
    }

    public void setCodigoSistema(String aSistema) {
        fCodigoSistema = aSistema;
    }

    public String getCodigoSistema() {
        return fCodigoSistema;
    }

    public Calendar getDataValidade() {
        return fDataValidade;
    }

    /**
     * Decodifica e valida um numero de serie, definindo a data de validade
     * @param aSerialNumber String
     * @throws Exception
     */

    public void setChaveSerial(String aSerialNumber) throws Exception {
        // The null test short-circuits, so a null key throws here before the length check
        // dereferences it.
        makeErrorIf(aSerialNumber == null || aSerialNumber.length() == 0, ExceptionMessage.ERROR_SERIAL_NUMBER_NOT_FOUND);
        makeErrorIf(aSerialNumber.length() != TAM_CHAVE_SERIAL, ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);
        makeErrorIf(!charsInSet(aSerialNumber, ALPHA_CHARS), ExceptionMessage.ERROR_SERIAL_NUMBER_FAILED);

        // Decoding consumes the leading shift character, leaving the 24-character field string.
        String serial = ascToAlpha(aSerialNumber, 'D');
        int P = 0;
        int L = TAM_DATA_VALIDADE;
        String dias = serial.substring(P, P+L);
        P += L;
        L = TAM_CODIGO_SISTEMA;
        String sistema = serial.substring(P, P+L);
        P += L;
        L = TAM_ABREV_ENTIDADE;
        String entidade = serial.substring(P, P+L);
        P += L;
        L = TAM_NUM_CHECK;
        String numCheck = serial.substring(P, P+L);
        // The check is computed over everything before the last two characters, so any altered
        // field changes it.
        String numCheckCalculado = calcNumChk(serial.substring(0, serial.length()-TAM_NUM_CHECK));
        makeErrorIf( !numCheckCalculado.equals(numCheck), ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);

        // padr pads on the right and truncates, so code "7" must appear as "700" and "ABCD" as
        // "ABC".
        makeErrorIf( !sistema.equals(padr(fCodigoSistema, TAM_CODIGO_SISTEMA, '0')), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_SYSTEM);
        // Requires setNomeEntidade to have been called; otherwise fEntidadeAbreviada is null and
        // this check fails.
        makeErrorIf( !(entidade.equals(fEntidadeAbreviada)), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_CUSTOMER);

        fDataValidade = Calendar.getInstance();
        fDataValidade.set(1899,Calendar.DECEMBER, 1, 23,59,59);
        // The date field is hexadecimal days added to 1 Dec 1899 23:59:59; "0010" gives 17 Dec
        // 1899. Letters beyond F make parseInt throw NumberFormatException instead of
        // WFRSystemExpired.
        fDataValidade.add(Calendar.DAY_OF_MONTH, Integer.parseInt(dias, 16));
    }

    // Utilitarios

    private String padr(String s, int tam, char ch) {
        // Appending tam fill characters guarantees the substring never runs short, even for an
        // empty string.
        return (s+stringOfChar(ch, tam)).substring(0, tam);
    }


    private int iif(boolean condicao, int verdadeiro, int falso) {
        if (condicao)
            return verdadeiro;
        return falso;
    }

    private String iif(boolean condicao, String verdadeiro, String falso) {
        if (condicao)
            return verdadeiro;
        return falso;
    }


    private boolean odd(int aValor) {
        return ((aValor % 2) != 0);
    }

    /**
     * Weighted modulo-11 digit: weights cycle 2..9 starting at the rightmost digit. For "12": 2×2
     * + 1×3 = 7, 7 % 11 = 7, result "4"; remainders 0 or 1 give "". Non-digit characters make
     * parseInt throw.
     */
    private String calcdig(String aString) {
        int soma = 0;
        for (int i = aString.length()-1; i>=0; i--)
            soma += (((aString.length()-(i+1))%8) + 2) * Integer.parseInt(aString.charAt(i) + "");
        return iif(soma%11 <= 1, "", String.valueOf(11-(soma%11)));
    }

    private boolean charsInSet(String aString, String aSet) {
        boolean lContem = true;
        for (int i=0; i<aString.length(); i++) {
            if (aSet.indexOf(aString.charAt(i)) == -1) {
                lContem = false;
                break;
            }
        }
        return lContem;
    }


    private String deleteCharAt(int iPos, String strALTERAR) {
        return strALTERAR.substring(0, iPos) + strALTERAR.substring(iPos + 1);
    }

    private String setCharAt(int iPos, char cChar, String strALTERAR) {
        return strALTERAR.substring(0, iPos) + cChar + strALTERAR.substring(iPos + 1);
    }

    private void makeErrorIf(boolean aCondicao, ExceptionMessage aMessage) throws Exception {
        if (aCondicao) {
            throw new WFRSystemExpired(aMessage, fNomeEntidade);
        }
    }

    /**
     * Replaces each character found in ACENTOS with the character at the same index in
     * SEM_ACENTOS, so both strings must line up position by position.
     */
    private String translateAcentos(String aContexto) {
        String lRetorno = "";
        String ACENTOS  = a.a("");
        String SEM_ACENTOS = a.a("");

        int posEncontrado;
        for (int i = 0; i < aContexto.length(); i++)
        if ((posEncontrado = (ACENTOS.indexOf(aContexto.charAt(i))) ) != -1)
            lRetorno += SEM_ACENTOS.charAt(posEncontrado);
        else lRetorno += aContexto.charAt(i);
        return lRetorno;
    }


    // funcoes/subrotinas para a criptografia de dados
    // da CHAVE SERIAL
    private String calcNumChk(String aString) {
        // Builds two digit strings from the character codes formatted by formatNum and
        // concatenates a calcdig result for each.
        String chk1 = "", chk2 = "", lChar;
        for (int i = 0; i < aString.length(); i++) {
            lChar = formatNum(aString.charAt(i), 3);
            chk1 += lChar.charAt(2);
            chk2 += lChar.charAt(1);
        }
        return calcdig(chk1) + calcdig(chk2);
    }

    private int[] convertBytes(byte[] aEntrada) {
        int[] lRetorno;
        lRetorno = new int[aEntrada.length];
        for (int i = 0; i < aEntrada.length; i++)
            lRetorno[i] = 0xff & aEntrada[i];
        return lRetorno;
    }

    private String stringOfChar(char a, int n) {
        String lRetorno = "";
        for (int k = 1; k <= n; k++)
            lRetorno += a;
        return lRetorno;
    }

    private String formatNum(int aNumber, int aTamanho) {
        String leftStringOfZeroes = "";
        String lRetorno = String.valueOf(aNumber);
        int lComprimentoAtual = lRetorno.length();
        for (int i = 1; i <= (aTamanho - lComprimentoAtual); i++) {
            lRetorno = leftStringOfZeroes + lRetorno;
        }
        return lRetorno;
    }

    private String ascToAlpha(String aASC, char aModo) {
        String s = "";
        int i, vlr, linha, D;
        char direcao = '+';
        // Se aModo=E (criptografar), gera D
        if (aModo == 'E') {
            // Encoding picks a random shift index from 0 to 34; it is prepended below so decoding
            // can recover it.
            D = (int) (Math.random() * (ALPHA_CHARS.length() - 1)); // (0 - limite)
        }
        else { // (aModo == 'D')
            D = ALPHA_CHARS.indexOf(aASC.charAt(0));
            aASC = deleteCharAt(0, aASC);
            // inverte o sentido do deslocamento
            direcao = '-';
        }
        D = D + 1; // (0 - limite + 1)

        for (i = 0; i < aASC.length(); i++) {
            vlr = ALPHA_CHARS.indexOf(aASC.charAt(i));
            // The offset alternates by position: odd positions shift by position + D, even ones by
            // position − D.
            linha = iif(odd(i + 1), i + 1 + D, i + 1 - D);
            vlr = direcao == '+' ? vlr + linha : vlr - linha;
            // Java's % keeps the sign, so -4 becomes 36 + (-4) = 32 ('6'); -36 becomes 36 and
            // needs the second pass to reach 0, hence the loop. Example: shift character 'C' gives
            // D = 3, and decoding 'A' at position 1 yields '6'.
            do { // traz vlr para o intervalo de ALPHA_CHARS
                if (vlr > ALPHA_CHARS.length()-1) // se entrou num intrevalo invalido, ajusta
                    vlr = vlr % ALPHA_CHARS.length(); //série de reposicionamentos...
                if (vlr < 0)
                    vlr = (ALPHA_CHARS.length() + (vlr % ALPHA_CHARS.length()));
            } while (vlr > ALPHA_CHARS.length()-1 || vlr < 0);
            vlr = vlr + 1;
            s = s + ALPHA_CHARS.charAt((vlr) - 1);
        }
        if (aModo == 'E') {
            s = ALPHA_CHARS.charAt(D - 1) + s; // Insere o caracter da direcao
        }

        return s;
    }

    private String MD5AsString(String aString) {
        String lRetorno = "";
        try {
            // The digest algorithm name comes from a.a; on any failure the result is empty, and
            // the substring in codificaNomeEntidade then throws StringIndexOutOfBoundsException.
            MessageDigest encripter = MessageDigest.getInstance(a.a(""));
            encripter.update(aString.getBytes(Settings.CHARSET));
            int[] d = convertBytes(encripter.digest());
            for (int x = 0; x < d.length; x++)
                lRetorno +=  (ALPHA_CHARS.charAt(d[x] % ALPHA_CHARS.length()));
        } catch (Exception e) {
            lRetorno = "";
        }
        return lRetorno;
    }

    /**
     * Returns the index of the first matching entry, or -1 when none matches.
     */
    private int indexOfString(String aString, String[] aLista, boolean aCaseSensitive) {
        int lRetorno = -1;
        for (int i = 0; i < aLista.length; i++)
        if ( (aCaseSensitive && aString.compareTo(aLista[i]) == 0)
           ||
             (!aCaseSensitive && aString.equalsIgnoreCase(aLista[i]))
           ) {
            lRetorno = i;
            break;
        }
        return lRetorno;
    }

    private String codificaNomeEntidade() {
        return MD5AsString(fNomeEntidade).substring(0, TAM_ABREV_ENTIDADE);
    }

    /**
     * Builds a readable 15-character abbreviation of the customer name; setChaveSerial compares
     * against codificaNomeEntidade instead.
     */
    protected String abreviaNomeEntidade() {
        String lRetorno = "";
        String CARACTERES_ESPECIAIS = a.a("");
        String[] palavrasIgnoradas = {"", a.a(""), a.a(""), a.a(""), a.a(""), a.a(""), a.a("")};

        String nomeParaAbreviar = fNomeEntidade.toUpperCase();
        nomeParaAbreviar = translateAcentos(nomeParaAbreviar);

        // Walking backwards lets deleteCharAt remove characters without shifting positions still
        // to be visited.
        for (int i = nomeParaAbreviar.length()-1; i >= 0; i--) {
            if (CARACTERES_ESPECIAIS.indexOf(nomeParaAbreviar.charAt(i)) != -1)
                nomeParaAbreviar = setCharAt(i, ' ', nomeParaAbreviar);
            else if (nomeParaAbreviar.charAt(i) != ' ')
            if (ALPHA_CHARS.indexOf(nomeParaAbreviar.charAt(i)) == -1)
                nomeParaAbreviar = deleteCharAt(i, nomeParaAbreviar);
        }

        try {
            List<String> nomesTruncados = Functions.stringToList(nomeParaAbreviar, a.a(""));
            //remove as palavras ignoradas da lista mantida...
            String palavraParaAbreviar;
            // Reverse iteration keeps indexes valid while removing; the empty string in
            // palavrasIgnoradas also drops empty tokens.
            for (int i = nomesTruncados.size()-1; i >= 0; i--) {
                palavraParaAbreviar = nomesTruncados.get(i);
                if (indexOfString(palavraParaAbreviar, palavrasIgnoradas, false) != -1) {
                    nomesTruncados.remove(i);
                }
            }
            //abrevia o nome resultante...
            for (int i = 0; i < nomesTruncados.size(); i++) {
                palavraParaAbreviar = nomesTruncados.get(i);
                // Spreads the remaining room evenly over the words left: for "CENTRAL
                // DISTRIBUIDORA NACIONAL" each gets 5, giving "CENTRDISTRNACIO".
                int espalhamento = (TAM_ABREV_ENTIDADE - lRetorno.length()) / (nomesTruncados.size() - i);
                lRetorno = lRetorno + palavraParaAbreviar.substring(0, espalhamento);
            }
        } catch (Exception e) {
            // A word shorter than its share makes substring throw; the prefix built so far is kept
            // and padded below.
            logger.error("", getCodigoSistema(), e);
        }
        // Pads with '0' to exactly 15 characters, so an empty word list yields fifteen zeros.
        lRetorno = padr(lRetorno, TAM_ABREV_ENTIDADE, '0');
        return lRetorno;
    }
}
