package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Leitura por paginas, como o WFRResultSet faz: cada pagina e um CachedRowSetImpl2 preenchido
 * pelo PagedResultSet, e nextPage() passa a pagina seguinte ate o fim dos dados.
 */
public class PagedResultSetTest {

	private static final String SQL = "SELECT ID, NOME FROM CLIENTE ORDER BY ID";

	private Connection con;

	@Before
	public void criaTabela() throws Exception {
		con = DriverManager.getConnection("jdbc:h2:mem:paged");
		Statement stmt = con.createStatement();
		stmt.execute("CREATE TABLE CLIENTE(ID INT, NOME VARCHAR(20))");
		for (int i = 1; i <= 5; i++) {
			stmt.execute("INSERT INTO CLIENTE VALUES (" + i + ", 'Cliente " + i + "')");
		}
	}

	@After
	public void fecha() throws Exception {
		con.close();
	}

	private PagedResultSet abre(int tamanho) throws Exception {
		// tamanho is the page size; -1 means no size, so a single page holds every row.
		PagedResultSet src = new PagedResultSet(SQL, Collections.emptyList(), null, tamanho, -1, -1);
		src.open(con.createStatement().executeQuery(SQL));
		return src;
	}

	/** Ids de cada pagina lida, a primeira e as seguintes enquanto nextPage() permitir. */
	private static List<List<Integer>> paginas(PagedResultSet src) throws Exception {
		List<List<Integer>> paginas = new ArrayList<List<Integer>>();
		// do/while fills the first page before nextPage is asked, so every query yields at least
		// one list.
		do {
			CachedRowSetImpl2 pagina = new CachedRowSetImpl2();
			pagina.populate(src);
			List<Integer> ids = new ArrayList<Integer>();
			while (pagina.next()) {
				ids.add(pagina.getInt("ID"));
			}
			paginas.add(ids);
		} while (src.nextPage());
		return paginas;
	}

	@Test
	public void dadosSaoLidosEmPaginasAteOFim() throws Exception {
		PagedResultSet src = abre(2);
		// Five rows in pages of two: 2 + 2 + 1.
		assertEquals("[[1, 2], [3, 4], [5]]", paginas(src).toString());
		// terminada a consulta, nao ha mais paginas
		assertFalse(src.nextPage());
		// Once the data is exhausted, nextPage and next both stay false.
		assertFalse(src.next());
	}

	@Test
	public void semTamanhoTudoVemNumaPagina() throws Exception {
		assertEquals("[[1, 2, 3, 4, 5]]", paginas(abre(-1)).toString());
	}

	@Test
	public void limiteDePaginasParaALeitura() throws Exception {
		PagedResultSet src = abre(2);
		// Two pages of two stop the read at four rows; row 5 is never returned.
		src.setMaxPages(2);
		assertEquals("[[1, 2], [3, 4]]", paginas(src).toString());
	}

	@Test
	public void linhaJaIncluidaNoCacheEPuladaUmaVez() throws Exception {
		// a linha 3 aparece duas vezes na consulta
		con.createStatement().execute("INSERT INTO CLIENTE VALUES (3, 'Cliente 3')");
		PagedResultSet src = abre(-1);
		Map<String, Object> incluida = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		incluida.put("id", 3);
		incluida.put("nome", "Cliente 3");
		// The map matches one copy of row 3 case-insensitively and skips it once; the other copy
		// stays.
		src.ignoreInserted(incluida);
		assertEquals("[[1, 2, 3, 4, 5]]", paginas(src).toString());
	}
}
