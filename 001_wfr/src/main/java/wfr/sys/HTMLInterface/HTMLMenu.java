/*
 * Writes a menu tree to a wrapped writer, one printed line per menu entry. design handles the
 * top-level menus and calls designSubMenus, which calls itself for each level below. For every
 * entry, the user's permission, the manager-only flag and the access-mode flag decide whether it
 * is printed. The access type set through setAccess changes every entry: in PERMISSION mode all
 * entries are printed and their click actions become access links from getAccessURL. One
 * MutableInt depth counter is passed through the whole recursion.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuMakerReport;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.util.Functions;

public class HTMLMenu {

	/**
	 * Counter object passed by reference, so recursive calls share one value and keep raising it.
	 */
	private class MutableInt {

		private int value;

		public int getValue() {
			return value;
		}

		public MutableInt(int initial) {
			value = initial;
		}

		public void inc() {
			value++;
		}

		public void setValue(int value) {
			this.value = value;
		}

	}

	private HTMLInterface htmli;

	private PrintWriter out;

	private WFRSystem system;

	/**
	 * Stays null until setAccess is called, and null compares unequal to PERMISSION, so call
	 * setAccess before design if permission mode is wanted.
	 */
	private AccessType access;

	/**
	 * Wraps the given writer in a PrintWriter. Nothing in this class flushes it, so callers reach
	 * it through getWriter.
	 */
	public HTMLMenu(HTMLInterface htmli, WFRSystem system, Writer writer) {
		out = new PrintWriter(writer);
		this.htmli = htmli;
		this.system = system;
	}

	/**
	 * Prints one submenu level and recurses into children. dd is true only for levels opened
	 * directly from design.
	 */
	private void designSubMenus(List<WFRMenu> menus, MutableInt deep, boolean dd) throws Exception {
		int i;
		WFRMenu corMenus;
		WFRAccessPermission permission;
		boolean ativo = false;
		boolean separador = false;
		boolean upper;
		// The counter is raised on each call and never lowered, so every submenu block gets a new
		// number. For two top menus that each have one nested level, the blocks are numbered 1, 2
		// and 3, in print order.
		deep.inc();
		String onclick = a.a("");
		if (dd) {
			onclick = a.a("");
		}
		// Stays empty, so the report codes built below have no prefix.
		String parent_code = "";
		for (i = 0; i < menus.size(); i++) {
			corMenus = menus.get(i);
			// entries with a marker description are rendered as separators
			if (corMenus.getDescription().trim().equals(a.a(""))) {
				corMenus = new WFRMenuSeparator();
			}
			// The permission comes from the replacement separator when the marker check above
			// swapped it in.
			permission = corMenus.getPermission(htmli.getAcessUser(), system.getAccess());
			upper = permission.getVisible();
			if (corMenus.getManager() && !htmli.isManager()) {
				upper = false;
			}
			if (corMenus.getAccessMode() && (access != AccessType.PERMISSION)) {
				upper = false;
			}
			// In PERMISSION mode, hidden entries are printed too, so every restriction can be
			// edited.
			if (upper || (access == AccessType.PERMISSION)) {
				// The level's opening line is printed once, just before the first entry that is
				// printed. A level whose entries are all skipped gets no opening line.
				if (!ativo) {
					menubp(deep, onclick);
				}
				ativo = true;
				separador = false;
				String p2 = a.a("");
				String p3 = a.a("");
				// Outside PERMISSION mode, a disabled or read-only entry is still shown, but
				// separador clears its click action and stops recursion into its children.
				if ((!permission.getEnabled() || permission.getReadOnly()) && access != AccessType.PERMISSION) {
					separador = true;
					p2 = a.a("");
				}
				// Marks entries that already carry restrictions, so the permission view can flag
				// them.
				if (access == AccessType.PERMISSION) {
					if (system.getAccess().hasMenuRestrictions(corMenus.getCode())) {
						p2 = a.a("");
					}
				}
				if (corMenus instanceof WFRMenuItem) {
					// Reads from the list again rather than from corMenus. The instanceof check
					// above keeps this cast valid.
					WFRMenuItem mi = (WFRMenuItem) menus.get(i);

					// Only a leaf item with a form gets an open-form command. An item with
					// children has no action of its own outside PERMISSION mode.
					if (mi.getSubMenus().size() == 0) {
						String onclick1 = "";
						if (!(mi.getForm() == null)) {
							onclick1 = a.a("") + HTMLForm.getFormOpenCommand(mi.getForm(), "");
							if (separador)
								onclick1 = "";
							if (access == AccessType.PERMISSION)
								onclick1 = getAccessURL((WFRMenu) mi);
						}
						out.println(a.a("") + deep.getValue() + a.a("") + i + a.a("")
								+ Functions.stringToJs(mi.getDescription()) + a.a("") + onclick1 + a.a("")
								+ htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("")
								+ htmli.getSkin().getDir() + a.a("") + p2 + a.a("") + p2 + a.a("") + p3
								+ a.a(""));
					} else {
						String onclick1 = "";
						if (access == AccessType.PERMISSION)
							onclick1 = getAccessURL((WFRMenu) mi);
						out.println(a.a("") + deep.getValue() + a.a("") + i + a.a("")
								+ Functions.stringToJs(mi.getDescription()) + a.a("") + onclick1 + a.a("")
								+ htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("")
								+ htmli.getSkin().getDir() + a.a("") + p2 + a.a("") + p2 + a.a("") + p3
								+ a.a(""));
					}
					// Children are printed right after their parent's line, so the output follows
					// the tree in depth-first order.
					if (mi.getSubMenus().size() > 0 && !separador)
						designSubMenus(mi.getSubMenus(), deep, false);
				} else {
					// A separator line carries only the depth and the index.
					if (corMenus instanceof WFRMenuSeparator) {
						out.println(
								a.a("") + deep.getValue() + a.a("") + i + a.a(""));
					} else if (corMenus instanceof WFRMenuReport) {
						WFRMenuReport mr = (WFRMenuReport) menus.get(i);
						// Reports and maker reports follow the same plan. A leaf uses the object's
						// own jsLink, and a parent gets a code-based action only in PERMISSION
						// mode.
						if (mr.getSubMenus().size() == 0) {
							String onclick1 = mr.jsLink();
							if (separador)
								onclick1 = "";
							if (access == AccessType.PERMISSION)
								onclick1 = getAccessURL((WFRMenu) mr);
							out.println(a.a("") + deep.getValue() + a.a("") + i + a.a("")
									+ Functions.stringToJs(mr.getDescription()) + a.a("") + onclick1 + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + p2 + a.a("") + p2 + a.a("")
									+ p3 + a.a(""));
						} else {
							String onclick1 = "";
							if (access == AccessType.PERMISSION)
								onclick1 = a.a("") + system.getCode() + a.a("") + parent_code
										+ mr.getCode() + a.a("") + Functions.stringToJs(mr.getDescription())
										+ a.a("");
							out.println(a.a("") + deep.getValue() + a.a("") + i + a.a("")
									+ Functions.stringToJs(mr.getDescription()) + a.a("") + onclick1 + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + p2 + a.a("") + p2 + a.a("")
									+ p2 + a.a(""));
						}
						if (mr.getSubMenus().size() > 0 && !separador)
							designSubMenus(mr.getSubMenus(), deep, false);
					} else if (corMenus instanceof WFRMenuMakerReport) {

						WFRMenuMakerReport mr = (WFRMenuMakerReport) menus.get(i);
						if (mr.getSubMenus().size() == 0) {
							String onclick1 = mr.jsLink();
							if (separador)
								onclick1 = "";
							if (access == AccessType.PERMISSION)
								onclick1 = getAccessURL((WFRMenu) mr);
							out.println(a.a("") + deep.getValue() + a.a("") + i + a.a("")
									+ Functions.stringToJs(mr.getDescription()) + a.a("") + onclick1 + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + p2 + a.a("") + p2 + a.a("")
									+ p3 + a.a(""));
						} else {
							String onclick1 = "";
							if (access == AccessType.PERMISSION)
								onclick1 = a.a("") + system.getCode() + a.a("") + parent_code
										+ mr.getCode() + a.a("") + Functions.stringToJs(mr.getDescription())
										+ a.a("");
							out.println(a.a("") + deep.getValue() + a.a("") + i + a.a("")
									+ Functions.stringToJs(mr.getDescription()) + a.a("") + onclick1 + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("")
									+ htmli.getSkin().getDir() + a.a("") + p2 + a.a("") + p2 + a.a("")
									+ p2 + a.a(""));
						}
						if (mr.getSubMenus().size() > 0 && !separador)
							designSubMenus(mr.getSubMenus(), deep, false);
					}
				}
			}
		}
		// Closes the level once every entry has been handled.
		out.println(a.a(""));
	}

	public PrintWriter getWriter() {
		return out;
	}

	/**
	 * Sets the mode that every later design call checks.
	 */
	public void setAccess(AccessType access) {
		this.access = access;
	}

	/**
	 * Builds the permission-mode action from the system code, the menu code, a form code (only for
	 * items with a form) and the escaped description after a text replacement. For reports it also
	 * adds the database code; otherwise that part is empty.
	 */
	private String getAccessURL(WFRMenu m) {
		String formCode = "";
		String dbCode = "";
		if (m instanceof WFRMenuItem)
			formCode = ((WFRMenuItem) m).getForm() != null ? ((WFRMenuItem) m).getForm().getCodeStr() : "";
		// The + "" turns the DB code into text whatever its type.
		if (m instanceof WFRMenuReport)
			dbCode = ((WFRMenuReport) m).getDBCode() + "";
		String result = a.a("") + system.getCode() + a.a("") + m.getCode() + a.a("")
				+ formCode + a.a("")
				+ Functions.stringToJs(m.getDescription()).replace(a.a(""), a.a(""))
				+ a.a("") + dbCode + a.a("");
		return result;
	}

	/**
	 * Prints a level's opening line from the current depth, the click template and the skin
	 * directory.
	 */
	private void menubp(MutableInt deep, String onclick) {
		out.println(a.a("") + deep.getValue() + a.a("")
				+ onclick + a.a("") + htmli.getSkin().getDir() + a.a(""));
	}

	/**
	 * Prints a fixed header, then one line for each top-level menu that passes the checks, then a
	 * fixed footer.
	 */
	public void design(List<WFRMenu> menus) throws Exception {
		out.println("");
		out.println(a.a(""));
		out.println(a.a("") + htmli.getSkin().getDir()
				+ a.a(""));
		out.println(a.a(""));
		// Starts at 0, so the first submenu block is numbered 1.
		MutableInt deep = new MutableInt(0);
		int i;
		boolean separador = false, upper;
		WFRMenu menu;
		WFRAccessPermission permission;
		boolean primeiro = true;
		for (i = 0; i < menus.size(); i++) {
			menu = menus.get(i);
			permission = menu.getPermission(htmli.getAcessUser(), system.getAccess());
			upper = permission.getVisible();
			if (menu.getManager() && !htmli.isManager()) {
				upper = false;
			}
			if (menu.getAccessMode() && (access != AccessType.PERMISSION)) {
				upper = false;
			}
			// Same visibility rules as designSubMenus: visible by permission, hidden when
			// manager-only for a non-manager, hidden when access-mode outside PERMISSION, and
			// always printed in PERMISSION mode.
			if (upper || (access == AccessType.PERMISSION)) {
				separador = false;
				String p1 = a.a("");
				String p2 = a.a("");
				if ((!permission.getEnabled() || permission.getReadOnly()) && access != AccessType.PERMISSION) {
					separador = true;
					p1 = a.a("");
				}
				if (access == AccessType.PERMISSION) {
					if (system.getAccess().hasMenuRestrictions(menu.getCode())) {
						p1 = a.a("");
					}
				}
				String onclick = "";
				if (access == AccessType.PERMISSION) {
					onclick = getAccessURL(menu);
				}
				// The first printed top menu uses a template without an index. Later ones carry i,
				// their index in the full list, so skipped menus leave gaps. If index 0 is hidden,
				// index 1 prints as first and index 2 prints with 2.
				if (primeiro) {
					out.println(a.a("") + Functions.stringToJs(menu.getDescription())
							+ a.a("") + onclick
							+ a.a("") + htmli.getSkin().getDir() + a.a("")
							+ htmli.getSkin().getDir() + a.a("")
							+ htmli.getSkin().getDir()
							+ a.a("") + p1 + a.a("") + p2
							+ a.a(""));
					primeiro = false;
				} else {
					out.println(a.a("") + i + a.a("")
							+ Functions.stringToJs(menu.getDescription()) + a.a("") + onclick
							+ a.a("") + htmli.getSkin().getDir() + a.a("")
							+ htmli.getSkin().getDir() + a.a("")
							+ htmli.getSkin().getDir()
							+ a.a("") + p1 + a.a("") + p2
							+ a.a(""));
				}

				// Submenus are printed right after their top menu, unless a disabled state blocked
				// them.
				if (menu.getSubMenus().size() > 0 && !separador)
					designSubMenus(menu.getSubMenus(), deep, true);
			}
		}
		// Footer lines. They are printed even when no menu passed the checks.
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
	}
}
