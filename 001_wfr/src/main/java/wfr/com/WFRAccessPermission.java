/*
 * Holds the five access flags (enabled, visible, read-only, include, delete) for one target: a
 * default, form, component, report or menu entry. Instances come only from the static factories,
 * which fix the type letter and the target keys. Flags are changed from request parameters,
 * strings or booleans, or by merging with a parent permission. The HTML getters give a fragment
 * when a flag is set and an empty string otherwise. updatePermission stores the flags, inserting a
 * new row while code is -1 and updating that row afterwards.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRAccessPermission implements Serializable
{
	private char type = ' '; // 'D' = default,  'F' = form,  'C' = component,  'R' = report,  'M' = menu

	private static final long serialVersionUID = 6463451235255712321L;
	private boolean enabled = true;
	private boolean visible = true;
	private boolean readonly = false;
	private boolean include = true;
	private boolean delete = true;
	private WFRSystem sys;
	private WFRAccess access;
	private String form;
	private String com;
	private String rep;
	private String menu;
	/**
	 * -1 means no stored row yet; updatePermission inserts one and then keeps the new code here,
	 * and setCode attaches an existing row so later saves update it.
	 */
	private int code = -1;

	public String getForm()
	{
		return form;
	}
	
	public WFRAccess getAccess()
	{
		return access;
	}

	/**
	 * Replaces all five flags from request parameters through boolValue, whatever their current
	 * values; a missing or empty parameter turns its flag off.
	 */
	public void update(HttpServletRequest request) throws Exception
	{
		enabled = boolValue(request, a.a(""));
		visible = boolValue(request, a.a(""));
		readonly = boolValue(request, a.a(""));
		include = boolValue(request, a.a(""));
		delete = boolValue(request, a.a(""));
	}

	public static WFRAccessPermission getFormInstance(WFRAccess access, String form)
	{
		return new WFRAccessPermission('F', access, form, null, null, null);
	}

	public String getMenu()
	{
		return menu;
	}

	/**
	 * access must be non-null, because its system is read here and cached in sys for
	 * updatePermission and merge.
	 */
	private WFRAccessPermission(char type, WFRAccess access, String form, String com, String rep, String menu)
	{
		this.type = type;
		this.access = access;
		this.form = form;
		this.com = com;
		sys = access.getSystem();
		this.rep = rep;
		this.menu = menu;
	}

	public boolean getInclude()
	{
		return include;
	}

	public String getHTMLDelete()
	{
		if (delete)
		{
			return (a.a(""));
		}
		return "";
	}

	public static WFRAccessPermission getDefaultInstance(WFRAccess access)
	{
		return new WFRAccessPermission('D', access, null, null, null, null);
	}

	public String getHTMLReadOnly()
	{
		if (readonly)
		{
			return (a.a(""));
		}
		return "";
	}

	public boolean getVisible()
	{
		return visible;
	}

	/**
	 * Picks by precedence: menu over report, report over form with component, and form alone last.
	 * For example form "3", com "7" and rep "2" gives a report instance. If all keys are null it
	 * returns null, not a default instance.
	 */
	public static WFRAccessPermission getInstance(WFRAccess access, String form, String com, String rep, String menu)
	{
		if (menu != null)
		{
			return getMenuInstance(access, menu);
		}

		if (rep != null)
		{
			return getReportInstance(access, rep);
		}

		if (form != null && com != null)
		{
			return getComponentInstance(access, form, com);
		}

		if (form != null)
		{
			return getFormInstance(access, form);
		}

		return null;
	}

	public static WFRAccessPermission getReportInstance(WFRAccess access, String rep)
	{
		return new WFRAccessPermission('R', access, null, null, rep, null);
	}

	public void updatePermission(DBConnection connection, WFRAccessGroup group) throws Exception
	{
		// The connection passed in is replaced by the system's access connection, and the finally
		// block closes that connection through closeTempConnection even when a statement fails.
		connection = sys.getAccessConnection(connection);

		PreparedStatement ps = null;
		try
		{
			if (code == -1)
			{
				// The new code comes from a max-based lookup before the insert.
				int newcode = connection.getSelectMax(a.a(""), a.a(""));
				String sql = a.a("");
				ps = connection.getConnection().prepareStatement(sql);
				ps.setInt(1, newcode);
				setIntParameterValue(ps, 2, group.getCode());
				ps.setString(3, sys.getRealCode());
				// The four target keys go in as integers, or as SQL NULL for the ones this type
				// does not use; a non-numeric key throws NumberFormatException.
				setIntParameterValue(ps, 4, rep);
				setIntParameterValue(ps, 5, form);
				setIntParameterValue(ps, 6, com);
				setIntParameterValue(ps, 7, menu);
				ps.setString(8, SQLValue(include));
				ps.setString(9, SQLValue(delete));
				// The column takes the inverse of readonly, so it stores true when writing is
				// allowed.
				ps.setString(10, SQLValue(!readonly));
				ps.setString(11, SQLValue(visible));
				ps.setString(12, SQLValue(enabled));
				ps.executeUpdate();
				connection.commit();
				// code is set only after the commit succeeds, so a failed insert leaves -1 and the
				// next call inserts again.
				code = newcode;
			}
			else
			{
				// Writes the same five values in the same order and finds the row only by code.
				String sql = a.a("");
				ps = connection.getConnection().prepareStatement(sql);
				ps.setString(1, SQLValue(include));
				ps.setString(2, SQLValue(delete));
				ps.setString(3, SQLValue(!readonly));
				ps.setString(4, SQLValue(visible));
				ps.setString(5, SQLValue(enabled));
				ps.setInt(6, code);
				ps.executeUpdate();
				connection.commit();
			}
		}
		finally
		{
			DBConnection.close(ps);
			sys.closeTempConnection(connection);
		}
	}

	private String SQLValue(boolean boolValue) throws Exception
	{
		String boolString;
		if (boolValue)
		{
			boolString = TRUE_STRING;
		}
		else
		{
			boolString = FALSE_STRING;
		}
		return boolString;
	}

	/**
	 * Unlike the other string setters, an empty string here gives false, the permissive value; any
	 * other text is true only when it equals TRUE_STRING. A null argument throws
	 * NullPointerException.
	 */
	public void setReadOnly(String readonly)
	{
		if (readonly.length() == 0)
		{
			this.readonly = false;
		}
		else
		{
			this.readonly = (readonly.compareTo(TRUE_STRING) == 0);
		}
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * True when any flag differs from its field default: enabled, visible, include and delete
	 * true, and readonly false.
	 */
	public boolean hasRetrictions()
	{
		return !getEnabled() || !getVisible() || getReadOnly() || !getInclude() || !getDelete();
	}

	public String getReport()
	{
		return rep;
	}

	/**
	 * An empty string or TRUE_STRING enables; any other text disables; null throws
	 * NullPointerException.
	 */
	public void setEnabled(String enabled)
	{
		this.enabled = (enabled.length() == 0 || enabled.compareTo(TRUE_STRING) == 0);
	}

	private boolean boolValue(HttpServletRequest request, String parameter) throws Exception
	{
		boolean boolValue = true;
		// An absent or empty parameter always gives false.
		if (request.getParameter(parameter) == null || request.getParameter(parameter).length() == 0)
		{
			boolValue = false;
		}
		else if (request.getParameter(parameter).compareTo("") != 0)
		{
			boolValue = false;
		}
		return boolValue;
	}

	private void setIntParameterValue(PreparedStatement ps, int parameterIndex, String parameterValue) throws Exception
	{
		if (parameterValue == null)
		{
			ps.setNull(parameterIndex, Types.INTEGER);
		}
		else
		{
			ps.setInt(parameterIndex, Integer.parseInt(parameterValue));
		}
	}

	public void setDelete(boolean delete)
	{
		this.delete = delete;
	}

	public static WFRAccessPermission getComponentInstance(WFRAccess access, String form, String com)
	{
		return new WFRAccessPermission('C', access, form, com, null, null);
	}

	public static WFRAccessPermission getMenuInstance(WFRAccess access, String menu)
	{
		return new WFRAccessPermission('M', access, null, null, null, menu);
	}

	public String getHTMLInclude()
	{
		if (include)
		{
			return (a.a(""));
		}
		return "";
	}

	public void setVisible(String visible)
	{
		this.visible = (visible.length() == 0 || visible.compareTo(TRUE_STRING) == 0);
	}

	public char getType()
	{
		return type;
	}

	public void setDelete(String delete)
	{
		this.delete = (delete.length() == 0 || delete.compareTo(TRUE_STRING) == 0);
	}

	public String getComponent()
	{
		return com;
	}

	public void setReadOnly(boolean readonly)
	{
		this.readonly = readonly;
	}

	public boolean getReadOnly()
	{
		return readonly;
	}

	public void setInclude(boolean include)
	{
		this.include = include;
	}

	public String getHTMLEnabled()
	{
		if (enabled)
		{
			return (a.a(""));
		}
		return "";
	}

	public String getHTMLVisible()
	{
		if (visible)
		{
			return (a.a(""));
		}
		return "";
	}

	public boolean getDelete()
	{
		return delete;
	}

	/**
	 * A null parent falls back to permission, and when both are null nothing changes. With the
	 * group default permission on, flags can only loosen: each permissive parent value is copied
	 * and restrictive ones are ignored. Otherwise flags can only tighten. For example, if this is
	 * hidden and the parent is visible, the first mode makes it visible and the second keeps it
	 * hidden.
	 */
	public void merge(WFRAccessPermission parent, WFRAccessPermission permission)
	{
		if (parent == null)
		{
			parent = permission;
		}

		if (sys.useGroupsDefaultPermission())
		{
			if (parent != null)
			{
				if (parent.getVisible())
				{
					setVisible(true);
				}
				if (parent.getEnabled())
				{
					setEnabled(true);
				}
				if (!parent.getReadOnly())
				{
					setReadOnly(false);
				}
				if (parent.getInclude())
				{
					setInclude(true);
				}
				if (parent.getDelete())
				{
					setDelete(true);
				}
			}
		}
		else
		{
			if (parent != null)
			{
				if (!parent.getVisible())
				{
					setVisible(false);
				}
				if (!parent.getEnabled())
				{
					setEnabled(false);
				}
				if (parent.getReadOnly())
				{
					setReadOnly(true);
				}
				if (!parent.getInclude())
				{
					setInclude(false);
				}
				if (!parent.getDelete())
				{
					setDelete(false);
				}
			}
		}
	}

	
	public boolean getEnabled()
	{
		return enabled;
	}

	
	public void setInclude(String include)
	{
		this.include = (include.length() == 0 || include.compareTo(TRUE_STRING) == 0);
	}

	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	
	public void setCode(int code)
	{
		this.code = code;
	}

	/**
	 * These static values are shared by every instance, both for writing flags in SQLValue and for
	 * reading them in the string setters.
	 */
	private static String TRUE_STRING  = "";
	private static String FALSE_STRING = "";
}
