package wfr.com;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Permissoes de um grupo guardadas e achadas pelo tipo (formulario, componente, relatorio, menu),
 * com os mesmos argumentos que WFRAccess.getGroupPermission passa.
 */
public class WFRAccessGroupTest {

	// WFRAccess so e criado com um sistema carregado; aqui basta a instancia que a permissao guarda
	private static WFRAccess access() throws Exception {
		// allocateInstance builds a WFRAccess without running a constructor, so its fields stay at
		// their defaults and no loaded system is needed.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		return (WFRAccess) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, WFRAccess.class);
	}

	@Test
	public void permissaoEAchadaPeloTipoQueOsArgumentosIndicam() throws Exception {
		WFRAccess access = access();
		WFRAccessGroup group = new WFRAccessGroup("1", "Vendas");
		WFRAccessPermission form = WFRAccessPermission.getInstance(access, "F1", null, null, null);
		WFRAccessPermission com = WFRAccessPermission.getInstance(access, "F1", "C1", null, null);
		WFRAccessPermission rep = WFRAccessPermission.getInstance(access, null, null, "R1", null);
		WFRAccessPermission menu = WFRAccessPermission.getInstance(access, null, null, null, "M1");
		group.setPermission(form);
		group.setPermission(com);
		group.setPermission(rep);
		group.setPermission(menu);

		// A lookup must pass the same null pattern used at creation; only then is the stored
		// instance returned.
		assertSame(form, group.getPermission("F1", null, null, null));
		assertSame(com, group.getPermission("F1", "C1", null, null));
		assertSame(rep, group.getPermission(null, null, "R1", null));
		assertSame(menu, group.getPermission(null, null, null, "M1"));
		// o mesmo codigo em outro tipo nao tem permissao
		assertNull(group.getPermission("R1", null, null, null));
		// The same form with another component finds nothing, so the form permission is no
		// fallback for its components.
		assertNull(group.getPermission("F1", "C2", null, null));
		// All-null arguments match no type.
		assertNull(group.getPermission(null, null, null, null));
	}
}
