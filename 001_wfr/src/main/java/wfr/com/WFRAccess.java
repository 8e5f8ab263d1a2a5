/*
 * Holds an in-memory model of access control for one system and writes audit log rows for it.
 * Groups are loaded from a group table into a map keyed by group code, permissions are loaded from
 * a permission table and attached to those groups, and users are added at runtime or read per
 * login. The constructor checks which tables exist, whether the log table has an IP column (and
 * tries to add one if not), and whether the log's first column auto-increments. It then loads
 * groups before permissions. Form, component, menu and report lookups resolve a user's permission
 * from one group, or by merging all of the user's groups, and fall back to the shared default
 * permission.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRAccess implements java.io.Serializable {

    /**
     * Selector values compared against permNo in setAllPermission. ENABLED, declared further down,
     * is 1.
     */
    public final int VISIBLE = 2;
    public final int READONLY = 3;
    public final int INCLUDE = 4;
    public final int DELETE = 5;
    /**
     * Each flag defaults to true and is then set by the constructor from a table-existence check.
     * When a flag is false, the matching loader skips its query.
     */
    private boolean groupTable = true;
    private boolean userTable = true;
    private boolean permissionTable = true;
    private boolean logTable = true;
    private DBConnection db = null;
    private DateFormat hf = null;
    /**
     * Maps login to user. It is filled only by addUser and is recreated empty by createGroups.
     */
    private HashMap<String, WFRAccessUser> users = null;
    private WFRAccessPermission defaultPerm = null;
    private WFRSystem sys = null;
    /**
     * Static, so every constructor run overwrites it for all instances. doLog reads it to decide
     * whether the IP value and its column are part of the insert.
     */
    public static boolean existColumnLogIp = false;
    /**
     * True when the log table's first column is auto-increment. doLog then lets the database
     * generate the id instead of calling getGenID.
     */
    private boolean logAutoincSupport = false;
    /**
     * Both counters are incremented before use, so the first generated user or group code is
     * 900001.
     */
    private int userGeneratedCode = 900000;
    private int groupGeneratedCode = 900000;
    private String ipClient = "";
    /**
     * Keyed by group code as a string. updateGroups replaces the whole map rather than editing it.
     */
    private HashMap<String, WFRAccessGroup> groups = null;
    private static Logger logger = Logger.getLogger(WFRAccess.class);
    /**
     * Static lock, so updateGroups runs serially across every instance of this class.
     */
    private static Object syncGroupsMap = new Object();
    public final int ENABLED = 1;

    private static final long serialVersionUID = -5682062339530519785L;

    /**
     * Inserts a new log row when logId is -1; otherwise appends extraText to the text of the row
     * with that id. Returns the row id, or -1 when no row was written or found. Exceptions inside
     * the try are logged rather than rethrown, so callers only see failures from the steps before
     * it. extraText is modified in place and the caller sees the appended log info.
     */
    public int doLog(DBConnection tempDB, WFRForm currentForm, WFRData data,
            java.util.Date dateEndoded, char operation, String text,
            StringBuffer extraText, int logId) throws Exception {

        int newLogId = -1;
        String whereClause = "";
        String values = "";
        ResultSet rs;

        // Kept in the instance field, so it always holds the address of the most recent caller of
        // this method.
        ipClient = data.getHtmlInterface().getRemoteAddress();

        String logInfo;

        // Connection-specific extra text. It is used below only when an advanced system property
        // is also enabled.
        if (tempDB.getWfreFile() != null) {
            logInfo = tempDB.getWfreFile().getParameter(a.a(""));
        } else {
            logInfo = null;
        }

        // All log reads and writes go through the access connection, which the finally block hands
        // back to closeTempConnection.
        tempDB = sys.getAccessConnection(tempDB);

        try {
            if (logId == -1) {
                // New log entry
                rs = data.getFormResultSet(currentForm.getCodeStr());

                // Builds two parallel strings from the form's primary keys: their column names and
                // their current values in the form's result set. A separator is added before every
                // key after the first. For keys A and B with values 7 and 9, this gives "A",
                // separator, "B" and "7", separator, "9". A key whose value cannot be read is
                // skipped, but its separator has already been appended.
                for (int i = 0; i < currentForm.getPrimaryKeys().size(); i++) {
                    if (whereClause.length() != 0) {
                        whereClause += a.a("");
                        values += a.a("");
                    }

                    try {
                        values += rs.getString(currentForm.getPrimaryKeys().get(i).toString());
                        whereClause += currentForm.getPrimaryKeys().get(i).toString();
                    } catch (Exception e) {
                    }
                }

                String insertQuery = "";

                // Picks one of four insert statements: with or without the IP column, and with or
                // without an explicit id. It must match the params list built below.
                if (existColumnLogIp == true) {

                    if (logAutoincSupport) {
                        insertQuery = a.a("");
                    } else {
                        insertQuery = a.a("");
                    }
                } else {
                    if (logAutoincSupport) {
                        insertQuery = a.a("");
                    } else {
                        insertQuery = a.a("");
                    }
                }

                // Parameter order must follow the chosen statement. It is: id (only without
                // auto-increment), date, time, form code, description, operation, text, system
                // code, key names, key values, extra text, and IP (only when the column exists).
                // That gives 10 to 12 values, hence capacity 12.
                ArrayList params = new ArrayList(12);

                if (!logAutoincSupport) {

                    // Without auto-increment the id is generated first, so it is known even if the
                    // insert later fails. getGenID may return an Integer or another type, so other
                    // types are parsed from their string form.
                    Object nextid = tempDB.getGenID(a.a(""),
                            a.a(""),
                            a.a(""));

                    if (nextid instanceof Integer) {
                        newLogId = Integer.class.cast(nextid).intValue();
                    } else {
                        newLogId = Integer.parseInt(nextid.toString());
                    }

                    params.add(newLogId);
                }

                // Log info is appended only when the connection supplies it and the advanced
                // property reads as true. It goes on a new line if extraText already has content.
                if ((logInfo != null)
                        && (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""))))) {

                    if (extraText.length() > 0) {
                        extraText.append("\n");
                    }
                    extraText.append(a.a("") + logInfo);
                }

                //Removing time from the date.
                params.add(new java.sql.Date(dateEndoded.getTime()));
                // The time of day is stored separately, formatted by the pattern set up in the
                // constructor.
                params.add(hf.format(dateEndoded));
                params.add(currentForm.getCode());
                params.add(currentForm.getDescription());
                params.add(String.valueOf(operation));
                params.add(text);
                params.add(sys.getRealCode());
                params.add(whereClause);
                params.add(values);
                params.add(extraText.toString());

                if (existColumnLogIp) {
                    params.add(ipClient);
                }

                params.trimToSize();

                // The generated key is requested only in auto-increment mode. If the driver
                // returns something other than a Number, newLogId stays -1.
                Object autoInc = tempDB.execInsertStatement(
                        insertQuery,
                        a.a(""),
                        logAutoincSupport ? a.a("") : null,
                        params,
                        null);

                if ((logAutoincSupport) && (autoInc != null)) {
                    if (autoInc instanceof Number) {
                        newLogId = ((Number) autoInc).intValue();
                    }
                }
            } else {
                // Append the extra text to an existing log entry
                if ((rs = tempDB.getResultSet(a.a("")
                        + logId, 1)).next()) {
                    String installedLog = rs.getString(a.a(""));

                    if (installedLog == null) {
                        installedLog = "";
                    }

                    if (extraText.length() > 0) {

                        if (installedLog.length() > 0) {
                            installedLog += "\n";
                        }

                        installedLog += extraText.toString();
                    }

                    PreparedStatement ps;
                    String updateQuery = a.a("") + logId;

                    ps = tempDB.getPreparedStatement(updateQuery);
                    ps.setString(1, installedLog);
                    tempDB.execStatement(ps);

                    newLogId = logId;
                }

                DBConnection.close(rs);
            }

        } catch (Exception error) {
            logger.error("", sys.getCode(), a.a(""), error);
        } finally {
            sys.closeTempConnection(tempDB);
        }

        return (newLogId);
    }

    /**
     * Returns true as soon as any loaded group holds a menu permission for optionCode that reports
     * restrictions. Groups with no entry for that option are ignored, and the loop stops at the
     * first restriction found.
     */
    public boolean hasMenuRestrictions(String optionCode) {
        WFRAccessGroup iGroup;
        WFRAccessPermission optionPerm;
        Collection<WFRAccessGroup> collection;
        boolean restriction = false;

        collection = groups.values();

        Iterator<WFRAccessGroup> i = collection.iterator();

        while (i.hasNext()) {
            iGroup = i.next();
            optionPerm = iGroup.getMenuPermission(optionCode);

            if (optionPerm != null) {
                restriction = restriction | (optionPerm.hasRetrictions());

                if (restriction) {
                    break;
                }
            }
        }

        return (restriction);
    }

    // Returns 0 when the log IP column could be added, -1 otherwise
    private int createColumnLogId() throws Exception {
        // Any exception from the update is swallowed, so -1 covers both a failed change and a
        // column that could not be added for any other reason.
        int column = -1;
        Statement st = null;

        st = db.getStatement();

        try {
            st.executeUpdate(a.a(""));
            column = 0;
        } catch (Exception error) {
        }

        return (column);
    }

    /**
     * Returns the group's permission for the given key, creating one through getInstance and
     * storing it in the group on first access. Later calls return the same object. groupCode must
     * be a key of groups, because the group is dereferenced without a check.
     */
    public WFRAccessPermission getGroupPermission(String groupCode,
            String formCode, String componentCode,
            String pathCode, String optionCode) {
        WFRAccessPermission iPermission;
        WFRAccessGroup iGroup;

        iGroup = groups.get(groupCode);
        iPermission = iGroup.getPermission(formCode, componentCode, pathCode, optionCode);

        if (iPermission == null) {
            iPermission = WFRAccessPermission.getInstance(this,
                    formCode,
                    componentCode,
                    pathCode,
                    optionCode);

            iGroup.setPermission(iPermission);
        }

        return (iPermission);
    }

    /**
     * Runs only when the permission table exists. It must follow createGroups, since
     * createOnePermNew attaches each row to an already loaded group.
     */
    private void createPermissions() throws Exception {
        ResultSet rs = null;

        if (permissionTable) {
            try {
                String permString = a.a("");
                rs = db.getResultSet(permString);

                while (rs.next()) {
                    createOnePermNew(rs);
                }
            } finally {
                DBConnection.close(rs);
            }
        }
    }

    /**
     * For every loaded group, copies the five flags from the permission keyed by the AA arguments
     * to the one keyed by the NP arguments, then persists the target on data's connection. Both
     * permissions are created on demand by getGroupPermission. A group with no source entry
     * therefore copies the flags of a freshly created instance.
     */
    public void copyPermTo(WFRData data,
            String formAA, String computerAA, String pathAA, String optionAA,
            String formNP, String computerNP, String pathNP, String optionNP)
            throws Exception {

        Object[] vGroups;
        WFRAccessPermission iPermission;
        WFRAccessPermission iPermissionNew;

        vGroups = groups.values().toArray();

        for (int i = 0; i < vGroups.length; i++) {
            iPermission = getGroupPermission(((WFRAccessGroup) vGroups[i]).getCode(),
                    formAA,
                    computerAA,
                    pathAA,
                    optionAA);

            iPermissionNew = getGroupPermission(((WFRAccessGroup) vGroups[i]).getCode(),
                    formNP,
                    computerNP,
                    pathNP,
                    optionNP);

            iPermissionNew.setEnabled(iPermission.getEnabled());
            iPermissionNew.setVisible(iPermission.getVisible());
            iPermissionNew.setReadOnly(iPermission.getReadOnly());
            iPermissionNew.setInclude(iPermission.getInclude());
            iPermissionNew.setDelete(iPermission.getDelete());

            iPermissionNew.updatePermission(
                    data.connection(),
                    (WFRAccessGroup) vGroups[i]);
        }
    }

    public boolean hasUserTable() {
        return (userTable);
    }

    /**
     * Compares the metadata column names of tableName with columnNameParam, ignoring case. Any
     * exception, including a missing table, yields false.
     */
    public boolean verifyColumnExist(String columnNameParam, String tableName)
            throws Exception {
        boolean exists = false;
        int nCount;
        String columnName;

        try {
            ResultSet rs = db.getResultSet4Metadata(tableName);
            nCount = rs.getMetaData().getColumnCount();

            for (int index = 1; index <= nCount; index++) {
                columnName = rs.getMetaData().getColumnName(index);

                if (columnName.toUpperCase().equals(columnNameParam.toUpperCase())) {
                    exists = true;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return (exists);
    }

    public WFRAccessPermission getDefaultPermission() {
        return (defaultPerm);
    }

    /**
     * Builds a user without reading the user table; login is used as both login and name. A
     * missing group is an error only for non-root users. For a root user, the looked-up value,
     * null or not, is passed to addGroup unchanged.
     */
    public WFRAccessUser getUser(String login,
            DBConnection db2,
            int groupCode,
            char userType,
            int batchCode,
            java.sql.Date date,
            boolean rootGroup) throws Exception {

        WFRAccessUser userInfo = null;
        WFRAccessGroup iGroup;
        userInfo = new WFRAccessUser(groupCode, login, login, userType, batchCode, date);
        userInfo.setRootManager(rootGroup);

        iGroup = groups.get(String.valueOf(groupCode));

        if (!rootGroup) {
            if (iGroup == null) {
                throw new WFRUserNotLogged(ExceptionMessage.ERROR_INEXISTENT_GROUP_ON_AUTHENTICATE_EVENT);
            }
        }
        userInfo.addGroup(iGroup);

        return (userInfo);
    }

    /**
     * Sets the form's logable and complete-log flags through the access connection. The form is
     * looked up through sys.getForm on that same connection.
     */
    public void logForm(DBConnection db2, String tableName,
            boolean logable, boolean completeLog) throws Exception {

        db2 = sys.getAccessConnection(db2);

        try {
            WFRForm theForm = sys.getForm(tableName, db2);
            theForm.setLogable(logable, completeLog, db2);
        } finally {
            sys.closeTempConnection(db2);
        }
    }

    /**
     * Same as the four-argument form, with complete logging off.
     */
    public void logForm(DBConnection db2, String tableName, boolean logable)
            throws Exception {
        logForm(db2, tableName, logable, false);
    }

    /**
     * Reads the user row for login and returns null when there is none. Otherwise it builds the
     * user, attaches every group listed for the user in this system, and records the users this
     * one manages. Group codes missing from the cache are loaded one by one and added to the
     * shared map.
     */
    public WFRAccessUser getUser(String login, DBConnection tempDB2)
            throws Exception {
        tempDB2 = sys.getAccessConnection(tempDB2);

        WFRAccessUser userInfo = null;
        WFRAccessGroup iGroup;
        String strGroupCode;
        String strUserManaged;

        try {
            ResultSet rs = null;
            ResultSet rsGroup = null;
            ResultSet rsUsers = null;

            rs = tempDB2.getResultSetParameterized(a.a(""), login);

            try {
                if (rs.next()) {
                    userInfo = new WFRAccessUser(rs.getInt(a.a("")),
                            rs.getString(a.a("")),
                            rs.getString(a.a("")),
                            rs.getString(a.a("")).charAt(0),
                            rs.getInt(a.a("")),
                            rs.getDate(a.a("")));

                    // The root-manager flag comes from a comparison on one column of the user row.
                    userInfo.setRootManager(((rs.getString(a.a(""))).equals("")));
                    // Membership rows are filtered by the user's numeric id and this system's
                    // code.
                    rsGroup = tempDB2.getResultSetParameterized(a.a(""),
                            rs.getLong(a.a("")),
                            sys.getRealCode());

                    while (rsGroup.next()) {
                        strGroupCode = rsGroup.getString(a.a(""));
                        iGroup = groups.get(strGroupCode);

                        if (iGroup == null) {
                            // Double-checked so that two logins for the same unknown group create
                            // only one group object. The check is repeated after taking the lock
                            // on this instance.
                            synchronized (this) {
                                iGroup = groups.get(strGroupCode);

                                if (iGroup == null) {
                                    ResultSet rsAux = null;

                                    try {
                                        rsAux = tempDB2.
                                                getResultSetParameterized(a.a(""),
                                                        Long.parseLong(strGroupCode));

                                        if (rsAux.next()) {
                                            strUserManaged = rsAux.getString(a.a(""));
                                            iGroup = new WFRAccessGroup(strGroupCode, strUserManaged);
                                            groups.put(strGroupCode, iGroup);
                                        }
                                    } finally {
                                        DBConnection.close(rsAux);
                                    }
                                }
                            }
                        }
                        // Membership rows whose group no longer exists in the group table are
                        // skipped rather than failing the login.
                        if (iGroup != null) {
                            userInfo.addGroup(iGroup);
                        }
                    }

                    // The query is built by concatenating a value from the user row. Only rows
                    // whose column passes the comparison below are recorded through setManagerOf.
                    rsUsers = tempDB2.getResultSet(a.a("")
                            + rs.getString(a.a("")));

                    while (rsUsers.next()) {
                        if (rsUsers.getString(a.a("")).equals(""))
                        {
                            userInfo.setManagerOf(rsUsers.getString(a.a("")));
                        }
                    }
                }
            } finally {
                DBConnection.close(rs, rsGroup, rsUsers);
            }
        } finally {
            sys.closeTempConnection(tempDB2);
        }

        return (userInfo);
    }

    /**
     * Returns the shared map itself, not a copy, so callers see later changes and any changes they
     * make are shared.
     */
    public HashMap<String, WFRAccessGroup> getGroups() {
        return (groups);
    }

    /**
     * Reads the form's logable flag through the main connection.
     */
    public boolean doLog(String tableName) throws Exception {
        boolean retorno = false;
        WFRForm theForm = sys.getForm(tableName, db);
        retorno = theForm.getLogable();

        return (retorno);
    }

    /**
     * Group codes are map keys in string form, so the int is converted before the lookup.
     */
    public boolean hasGroup(int codigoGrupo) {
        return (groups.containsKey(String.valueOf(codigoGrupo)));
    }

    /**
     * Returns the logins of users registered through addUser, in the map's iteration order, which
     * is not sorted.
     */
    public String[] getUsers() {
        Object[] iUsers;
        WFRAccessUser iUser;
        String[] retorno;

        iUsers = users.values().toArray();
        retorno = new String[iUsers.length];

        for (int i = 0; i < iUsers.length; i++) {
            iUser = (WFRAccessUser) iUsers[i];
            retorno[i] = iUser.getLogin();
        }

        return (retorno);
    }

    public boolean hasLogTable() {
        return (logTable);
    }

    /**
     * Both maps are always recreated, even when the group table is missing, so later lookups never
     * see a null map. Each group row is keyed by a column of that row.
     */
    private void createGroups() throws Exception {
        WFRAccessGroup iGroup;
        ResultSet rs = null;

        groups = new HashMap<String, WFRAccessGroup>();
        users = new HashMap<String, WFRAccessUser>();

        if (groupTable) {
            try {
                String permString = a.a("");

                rs = db.getResultSetParameterized(permString, sys.getRealCode());

                while (rs.next()) {
                    iGroup = new WFRAccessGroup(rs.getString(a.a("")),
                            rs.getString(a.a("")));

                    groups.put(rs.getString(a.a("")), iGroup);
                }
            } finally {
                DBConnection.close(rs);
            }
        }
    }

    public WFRSystem getSystem() {
        return (sys);
    }

    /**
     * Creates a group only in memory under the next generated code and returns that code. Nothing
     * is written to the database here. For example, the first call returns 900001.
     */
    public synchronized int addGroup(String groupName) throws Exception {
        int retorno;
        WFRAccessGroup iGroup;

        groupGeneratedCode++;
        iGroup = new WFRAccessGroup(String.valueOf(groupGeneratedCode),
                groupName);

        groups.put(String.valueOf(groupGeneratedCode), iGroup);

        retorno = groupGeneratedCode;

        return (retorno);
    }

    /**
     * A null user gets the default permission. A user in several groups gets a fresh instance
     * reset by setDefaultPermissions, then merged with each group's entry, with defaultPerm passed
     * to merge alongside it. A single-group user gets that group's entry, or the default when the
     * group or the entry is missing.
     */
    public WFRAccessPermission getFormPermission(
            WFRAccessUser user,
            String tableName) throws Exception {

        WFRAccessPermission permission;
        WFRAccessGroup iGroup;
        Iterator<WFRAccessGroup> i;

        if (user == null) {
            permission = defaultPerm;
        } else {
            if (user.moreThanOneGroup()) {
                permission = WFRAccessPermission.getFormInstance(this, tableName);
                setDefaultPermissions(permission);

                i = user.getGroups().iterator();

                while (i.hasNext()) {
                    iGroup = i.next();
                    permission.merge(iGroup.getFormPermission(tableName), defaultPerm);
                }
            } else {

                WFRAccessGroup group = user.getGroup();

                if (group == null) {
                    permission = defaultPerm;
                } else {
                    permission = user.getGroup().getFormPermission(tableName);
                }

                if (permission == null) {
                    permission = defaultPerm;
                }

            }
        }

        return (permission);
    }

    /**
     * For every loaded group, changes the one flag selected by permNo on the permission for the
     * given key, creating it if needed. With allAction the flag is toggled and always counts as
     * changed. Otherwise it is set to valueNo and counts as changed only if it differed: with
     * permNo 2, valueNo true and the current value false, the change is persisted; with the
     * current value true, nothing is written. A permNo matching no selector changes nothing.
     */
    public void setAllPermission(WFRData data,
            String formCode, String menuCode, String pathCode, String optionCode,
            int permNo, boolean valueNo, boolean allAction)
            throws Exception {

        Object[] vGroups;
        WFRAccessPermission iPermission;
        boolean changed;

        vGroups = groups.values().toArray();

        for (int i = 0; i < vGroups.length; i++) {
            iPermission = getGroupPermission(((WFRAccessGroup) vGroups[i]).getCode(),
                    formCode,
                    menuCode,
                    pathCode,
                    optionCode);

            changed = false;

            // Only one block can match, because each compares permNo with a distinct value. That
            // is what lets the single changed flag serve all five cases.
            if (permNo == ENABLED) {
                if (allAction) {
                    changed = true;
                    iPermission.setEnabled(!iPermission.getEnabled());
                } else {
                    changed = (valueNo != iPermission.getEnabled());
                    iPermission.setEnabled(valueNo);
                }
            }

            if (permNo == VISIBLE) {
                if (allAction) {
                    changed = true;
                    iPermission.setVisible(!iPermission.getVisible());
                } else {
                    changed = (valueNo != iPermission.getVisible());
                    iPermission.setVisible(valueNo);
                }
            }

            if (permNo == READONLY) {
                if (allAction) {
                    changed = true;
                    iPermission.setReadOnly(!iPermission.getReadOnly());
                } else {
                    changed = (valueNo != iPermission.getReadOnly());
                    iPermission.setReadOnly(valueNo);
                }
            }

            if (permNo == INCLUDE) {
                if (allAction) {
                    changed = true;
                    iPermission.setInclude(!iPermission.getInclude());
                } else {
                    changed = (valueNo != iPermission.getInclude());
                    iPermission.setInclude(valueNo);
                }
            }

            if (permNo == DELETE) {
                if (allAction) {
                    changed = true;
                    iPermission.setDelete(!iPermission.getDelete());
                } else {
                    changed = (valueNo != iPermission.getDelete());
                    iPermission.setDelete(valueNo);
                }
            }

            if (changed) {
                iPermission.updatePermission(
                        data.connection(),
                        (WFRAccessGroup) vGroups[i]);
            }
        }
    }

    /**
     * Resolves the same way as getFormPermission, using the component entry of each group for the
     * form and component pair.
     */
    public WFRAccessPermission getComponentPermission(
            WFRAccessUser user,
            String tableName, String componentName)
            throws Exception {

        WFRAccessPermission permission;
        WFRAccessGroup iGroup;
        List userGroups;
        Iterator i;

        if (user == null) {
            permission = defaultPerm;
        } else {
            if (user.moreThanOneGroup()) {
                permission = WFRAccessPermission.getComponentInstance(this, tableName, componentName);
                userGroups = user.getGroups();

                setDefaultPermissions(permission);

                i = userGroups.iterator();

                while (i.hasNext()) {
                    iGroup = (WFRAccessGroup) i.next();
                    permission.merge(iGroup.getComponentPermission(tableName, componentName), defaultPerm);
                }
            } else {
                WFRAccessGroup group = user.getGroup();

                if (group == null) {
                    permission = defaultPerm;
                } else {
                    permission = user.getGroup().getComponentPermission(tableName, componentName);
                }

                if (permission == null) {
                    permission = defaultPerm;
                }
            }
        }

        return (permission);
    }

    /**
     * Reloads the group list for this system under the static lock. Existing objects are kept for
     * codes the query still returns, so their loaded permissions and users survive. Codes no
     * longer returned are dropped, including in-memory groups created by addGroup. Nothing happens
     * when the group table is missing.
     */
    public void updateGroups(DBConnection tempCnn) throws Exception {
        ResultSet rsGroups = null;
        HashMap<String, WFRAccessGroup> newGroups;
        WFRAccessGroup iNewGroup;
        WFRAccessGroup iOldGroup;
        Iterator<WFRAccessGroup> i;

        synchronized (syncGroupsMap) {
            if (groupTable) {
                tempCnn = sys.getAccessConnection(tempCnn);

                try {
                    newGroups = new HashMap<String, WFRAccessGroup>();

                    try {
                        rsGroups = tempCnn.
                                getResultSetParameterized(a.a(""),
                                        sys.getRealCode());

                        while (rsGroups.next()) {
                            iNewGroup = new WFRAccessGroup(rsGroups.getString(a.a("")), rsGroups.getString(a.a("")));
                            newGroups.put(iNewGroup.getCode(), iNewGroup);
                        }

                        // Keep the already loaded instances of groups that still exist
                        i = groups.values().iterator();

                        while (i.hasNext()) {
                            iOldGroup = i.next();

                            if (newGroups.containsKey(iOldGroup.getCode())) {
                                newGroups.put(iOldGroup.getCode(), iOldGroup);
                            }
                        }

                        // The map reference is swapped in one assignment, so readers see either
                        // the old map or the complete new one.
                        groups = newGroups;
                    } finally {
                        DBConnection.close(rsGroups);
                    }
                } finally {
                    sys.closeTempConnection(tempCnn);
                }
            }
        }
    }

    /**
     * The order of steps matters here. defaultPerm is created first, because it is passed to this
     * instance's helpers. The table flags and the IP-column check come before the log-format
     * check. Groups are loaded before permissions.
     */
    public WFRAccess(WFRSystem sys2, DBConnection db2) throws Exception {
        db = db2;
        sys = sys2;
        defaultPerm = WFRAccessPermission.getDefaultInstance(this);
        logger.info("", sys2.getCode(), a.a(""));

        hf = new SimpleDateFormat(a.a(""));
        groupTable = Functions.tableExists(a.a(""), db2);
        userTable = Functions.tableExists(a.a(""), db2);
        permissionTable = Functions.tableExists(a.a(""), db2);
        logTable = Functions.tableExists(a.a(""), db2);
        existColumnLogIp = verifyColumnExist(a.a(""), a.a(""));

        int i = -1;

        // If the IP column is missing, an attempt is made to add it. The static flag becomes true
        // only when the update succeeds.
        if (!existColumnLogIp) {
            i = createColumnLogId();
            if (i == 0) {
                existColumnLogIp = true;
            }
        }

        if (logTable) {
            ResultSet rs = null;

            try {
                String permString = a.a("");
                rs = db2.getResultSet4Metadata(permString);
                // Only the first column of the log table is checked. Any failure leaves
                // auto-increment off, so doLog falls back to generated ids.
                logAutoincSupport = (rs.getMetaData().isAutoIncrement(1)) ? true : false;
            } catch (Exception err) {
            } finally {
                DBConnection.close(rs);
            }
        }

        createGroups();
        createPermissions();
    }

    public WFRAccessGroup getGroup(String strGroupCode) {
        return (groups.get(strGroupCode));
    }

    /**
     * Registers a user in memory under the next generated code and returns the code of the group
     * it joined. A groupCode of -1 creates a personal group, with a name built from login, through
     * addGroup. That re-enters this object's lock, which Java allows. A duplicate login replaces
     * the earlier entry in users. The user counter advances even when an unknown group code causes
     * a throw.
     */
    public synchronized int addUser(int groupCode, String login, String userName,
            char userType, int batchCode, java.sql.Date loginDate)
            throws Exception {

        int retorno = -1;
        WFRAccessUser iUser;
        WFRAccessGroup iGroup = null;
        userGeneratedCode++;

        iUser = new WFRAccessUser(userGeneratedCode,
                login,
                userName,
                userType,
                batchCode,
                loginDate);

        if (groupCode != -1) {
            iGroup = getGroup(String.valueOf(groupCode));

            if (iGroup == null) {
                throw new WFRException(ExceptionMessage.ERROR_GROUP_NOT_FOUND, groupCode);
            }
        } else {
            iGroup = getGroup(String.valueOf(addGroup(a.a("") + login)));
        }

        iGroup.addUser(iUser);
        iUser.addGroup(iGroup);
        users.put(login, iUser);

        retorno = Integer.parseInt(iGroup.getCode());

        return (retorno);
    }

    public boolean hasGroupTable() {
        return (groupTable);
    }

    /**
     * Resets all five flags to one of two profiles. When the system uses group default
     * permissions, everything is hidden, disabled and read-only; otherwise everything is allowed.
     */
    public void setDefaultPermissions(WFRAccessPermission defaultPerm2) {
        if (sys.useGroupsDefaultPermission()) {
            defaultPerm2.setVisible(false);
            defaultPerm2.setEnabled(false);
            defaultPerm2.setReadOnly(true);
            defaultPerm2.setInclude(false);
            defaultPerm2.setDelete(false);
        } else {
            defaultPerm2.setVisible(true);
            defaultPerm2.setEnabled(true);
            defaultPerm2.setReadOnly(false);
            defaultPerm2.setInclude(true);
            defaultPerm2.setDelete(true);
        }
    }

    /**
     * Turns one permission row into a permission on its group. Rows for groups that are not
     * loaded, and rows for which getInstance returns null, are skipped. The flags are set from the
     * row's string columns, and read-only is set from a comparison on its column.
     */
    private void createOnePermNew(ResultSet rs) throws Exception {
        WFRAccessPermission iPermission;
        WFRAccessGroup iGroup;

        iGroup = groups.get(rs.getString(a.a("")));

        if (iGroup != null) {
            iPermission = WFRAccessPermission.getInstance(this, rs.getString(a.a("")),
                    rs.getString(a.a("")),
                    rs.getString(a.a("")),
                    rs.getString(a.a("")));

            if (iPermission != null) {
                iPermission.setCode(rs.getInt(a.a("")));
                iPermission.setEnabled(rs.getString(a.a("")));
                iPermission.setVisible(rs.getString(a.a("")));
                iPermission.setReadOnly((rs.getString(a.a(""))).equals("") ? "" : "");
                iPermission.setInclude(rs.getString(a.a("")));
                iPermission.setDelete(rs.getString(a.a("")));

                iGroup.setPermission(iPermission);
            }
        }
    }

    /**
     * Returns true as soon as any loaded group's permission for the form and component reports
     * restrictions. Groups with no entry are ignored.
     */
    public boolean hasComRestrictions(String formName, String componentName) {
        WFRAccessPermission componentPerm;
        WFRAccessGroup iGroup;
        Collection<WFRAccessGroup> collection;
        Iterator<WFRAccessGroup> i;
        boolean restriction = false;

        collection = groups.values();
        i = collection.iterator();

        while (i.hasNext()) {
            iGroup = i.next();
            componentPerm = iGroup.getComponentPermission(formName, componentName);

            if (componentPerm != null) {
                restriction = restriction | componentPerm.hasRetrictions();

                if (restriction) {
                    break;
                }
            }
        }

        return (restriction);
    }

    /**
     * Resolves like getFormPermission, but has no null-user branch, so user must not be null.
     */
    public WFRAccessPermission getMenuPermission(
            WFRAccessUser user,
            String menuName)
            throws Exception {

        WFRAccessPermission permission;
        WFRAccessGroup iGroup;
        Iterator<WFRAccessGroup> i;

        if (user.moreThanOneGroup()) {
            permission = WFRAccessPermission.getMenuInstance(this, menuName);
            setDefaultPermissions(permission);

            i = user.getGroups().iterator();

            while (i.hasNext()) {
                iGroup = i.next();
                permission.merge(iGroup.getMenuPermission(menuName), defaultPerm);
            }
        } else {
            if (user.getGroup() == null) {
                permission = defaultPerm;
            } else {
                permission = user.getGroup().getMenuPermission(menuName);
            }

            if (permission == null) {
                permission = defaultPerm;
            }
        }

        return (permission);
    }

    /**
     * Only users registered through addUser are found, and the match is by exact login.
     */
    public boolean hasUser(String user) {
        return (users.containsKey(user));
    }

    /**
     * Linear scan comparing each group's description with groupName exactly and case-sensitively.
     * It returns on the first match.
     */
    public boolean hasGroup(String groupName) {
        WFRAccessGroup iGroup;
        Iterator<WFRAccessGroup> i;

        i = groups.values().iterator();

        while (i.hasNext()) {
            iGroup = i.next();

            if (iGroup.getDescription().equals(groupName)) {
                return (true);
            }
        }

        return (false);
    }

    /**
     * Resolves like getFormPermission, using each group's report entry for reportName.
     */
    public WFRAccessPermission getReportPermission(
            WFRAccessUser user,
            String reportName) throws Exception {

        WFRAccessPermission permission;
        WFRAccessGroup iGroup;
        Iterator<WFRAccessGroup> i;

        if (user == null) {
            permission = defaultPerm;
        } else {
            if (user.moreThanOneGroup()) {
                permission = WFRAccessPermission.getReportInstance(this, reportName);
                setDefaultPermissions(permission);

                i = user.getGroups().iterator();

                while (i.hasNext()) {
                    iGroup = i.next();
                    permission.merge(iGroup.getReportPermission(reportName), defaultPerm);
                }
            } else {
                if (user.getGroup() == null) {
                    permission = defaultPerm;
                } else {
                    permission = user.getGroup().getReportPermission(reportName);
                }

                if (permission == null) {
                    permission = defaultPerm;
                }
            }
        }

        return (permission);
    }

    public boolean hasPermissionTable() {
        return (permissionTable);
    }

    /**
     * Returns one of two fixed texts, chosen by the form's logable flag as read through
     * doLog(String).
     */
    public String doHTMLLog(String tableName) throws Exception {
        StringBuilder log = new StringBuilder();

        if (doLog(tableName)) {
            log.append(a.a(""));
        } else {
            log.append("");
        }

        return (log.toString());
    }
}
