package wfr.database.importfile;

/**
 * Campo do layout de importacao de um arquivo texto: coluna da tabela, posicoes
 * de inicio e fim no registro, tipo e mascara.
 */
public class Campo {

	private String name;
	private int inicio;
	private int fim;
	private String tipo;
	private String mascara;

	public Campo(String name, int inicio, int fim, String tipo) {
		this.name = name;
		this.inicio = inicio;
		this.fim = fim;
		this.tipo = tipo;
	}

	public String getName() {
		return name;
	}

	public int getInicio() {
		return inicio;
	}

	public void setInicio(int inicio) {
		this.inicio = inicio;
	}

	public int getFim() {
		return fim;
	}

	public void setFim(int fim) {
		this.fim = fim;
	}

	public String getMascara() {
		return mascara;
	}

	public void setMascara(String mascara) {
		this.mascara = mascara;
	}
}
