package wfr.com;

/**
 * Coluna que pode ser exibida na grade de pesquisa: campo, largura e visibilidade
 * (personalizaveis pelo usuario).
 */
public interface WFRGridShowInterface {

	public String getGridField();

	public String getDescription();

	public boolean getGridShow();

	public void setGridShow(boolean show);

	public int getGridWidth();

	public void setGridWidth(int width);

	public Object clone() throws CloneNotSupportedException;
}
