/*
 * Keeps the skins available to a system and, for each user, stored XML documents for advanced
 * queries and grid column layouts. The constructor fills a map of WFRSkinInfo entries and picks a
 * default skin: the system's own skin if it has one, otherwise the first configured one.
 * getUserInfo builds a new WFRUserInfo on every call. That object loads the user's query and grid
 * files through Functions.getDBFile, or starts empty documents when no file exists. Query edits go
 * to a working copy (advancedQuery), and only the saved copy (advancedQueryOrg) is written; grid
 * edits change the grid document and are written with saveGridToFile.
 */
package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRSkin
{
  /**
   * First skin registered: the system skin, or else the first configured directory. Null when
   * neither exists.
   */
  private WFRSkinInfo sdefault;
  private static Logger logger = Logger.getLogger(WFRSkin.class);
  private WFRSystem sys;
  /**
   * Keyed by the bare skin name for the system skin and by the list entry for configured skins. A
   * later entry with an equal key replaces the earlier one in the map, but sdefault keeps the
   * first instance.
   */
  private HashMap<String, WFRSkinInfo> skins = new java.util.HashMap();
  
  public void setGridDefinition(WFRData data, String user)
  {
    getUserInfo(data, user).setGridDefinition();
  }
  
  /**
   * Holds a skin's directory string and a display name read from that skin's Config.
   */
  public class WFRSkinInfo implements Serializable
  {
    private static final long serialVersionUID = -8771775818952672247L;
    private String dir;
    private String name;
    
    public WFRSkinInfo(String name)
    {
      // dir keeps the raw argument, while name is read from a Config built under WFRConfig.dir()
      // from the same argument.
      dir = name;
      Config c = new Config(WFRConfig.dir() + a.a("") + name + a.a(""));
      this.name = c.get(a.a(""), a.a(""));
    }
    
    public String getCss()
    {
      // The CSS path is derived from dir by appending a fixed suffix.
      return dir + a.a("");
    }
    
    public String getName()
    {
      return name;
    }
    
    public String getDir()
    {
      return dir;
    }
  }
  
  /**
   * Throws WFRException only when the system names a skin whose directory is missing. Configured
   * skin directories are not checked for existence.
   */
  public WFRSkin(WFRSystem sys, WFRAccess access)
    throws WFRException
  {
    sdefault = null;
    this.sys = sys;
    
    // A skin set on the system becomes the default one
    String skin;
    if (((skin = sys.getProperty(ComponentProperty.SKIN)) != null) && (skin.length() > 0))
    {
      if (!Functions.exists(WFRConfig.dir() + File.separator + a.a("") + File.separator + skin + File.separator))
        throw new WFRException(ExceptionMessage.ERROR_SKIN_DEFINED_NOT_FOUND, skin);
      // The map key is the bare skin name, but WFRSkinInfo gets the name wrapped in fixed text, so
      // its dir differs from the key.
      WFRSkinInfo wfi = new WFRSkinInfo(a.a("") + skin + a.a(""));
      skins.put(skin, wfi);
      sdefault = wfi;
    }
    
    // Configured directories are added in list order; the first one becomes the default only when
    // no system skin was set.
    List<String> dirs = WFRConfig.skins().getList(a.a(""), a.a(""));
    for (int i = 0; i < dirs.size(); i++)
    {
      WFRSkinInfo wfi = new WFRSkinInfo(dirs.get(i));
      skins.put(dirs.get(i), wfi);
      if (sdefault == null) sdefault = wfi;
    }
  }
  
  public WFRSkinInfo getSkin(WFRData data, String user)
  {
    return getUserInfo(data, user).getSkin();
  }
  
  public WFRSkinInfo getDefaultSkin()
  {
    return sdefault;
  }
  
  /**
   * An empty user name is replaced by a fixed value, and a null user fails on length(). With null
   * data, a WFRData is built from sys, and any exception is logged and null is returned. Given
   * data, exceptions propagate. Each call returns a new instance, so the cache and working query
   * are not shared between calls.
   */
  public WFRUserInfo getUserInfo(WFRData data, String user)
  {
    WFRUserInfo info = null;
    if (user.length() == 0) user = a.a("");
    if (data == null) {
      try
      {
        info = new WFRUserInfo(new WFRData(sys), user, skins, sdefault);
      }
      catch (Exception e) {
        logger.error("", "", e);
      }
    } else
      info = new WFRUserInfo(data, user, skins, sdefault);
    return info;
  }
  
  public class WFRUserInfo {
    private WFRData data;
    private WFRSkinInfo skin;
    private String folder;
    private String user;
    /**
     * Working copy of the advanced query, changed by the add, change, remove and clear methods and
     * never written directly.
     */
    private Document advancedQuery;
    /**
     * Saved copy; saveToFile writes only this document.
     */
    private Document advancedQueryOrg;
    private Document grid;
    private static final String GRID_FILE = "";
    /**
     * Maps a query id to the element being edited inside advancedQuery. It is cleared whenever
     * advancedQuery is replaced by a clone, so elements from the old document are not reused.
     */
    private HashMap<String, Element> loaded = new java.util.HashMap();
    private static final String SKIN_FILE = "";
    private static final String ADVANCED_QUERY_FILE = "";
    
    public WFRUserInfo(WFRData data, String user, HashMap<String, WFRSkin.WFRSkinInfo> skins, WFRSkin.WFRSkinInfo defaultSkin)
    {
      this.data = data;
      this.user = user;
      
      folder = (WFRConfig.configDir() + a.a("") + sys.getFolderSettingsCode() + a.a("") + user.replace('\\', '_'));
      boolean isExternal = Functions.isExternalUserOrForm(user);
      DBConnection conn = data.connection();
      File f;
      // When the file exists, the saved copy starts as a clone of the parsed working copy. A parse
      // failure is logged and leaves both documents null.
      if (((f = Functions.getDBFile(sys, conn, folder + a.a("") + ADVANCED_QUERY_FILE, isExternal)) != null) && (f.exists()))
      {
        try {
          SAXBuilder jdomBuilder = new SAXBuilder();
          advancedQuery = jdomBuilder.build(new File(folder + a.a("") + ADVANCED_QUERY_FILE));
          advancedQueryOrg = ((Document)advancedQuery.clone());
        } catch (Exception e) {
          WFRSkin.logger.error("", "", e);
        }
      } else {
        // Without a file, both copies start as separate empty documents with the same root and
        // property.
        advancedQuery = new Document(new Element(a.a("")));
        advancedQuery.setProperty(a.a(""), true);
        advancedQueryOrg = new Document(new Element(a.a("")));
        advancedQueryOrg.setProperty(a.a(""), true);
      }
      
      // A grid parse failure is logged and leaves grid null.
      if (((f = Functions.getDBFile(sys, conn, folder + a.a("") + GRID_FILE, isExternal)) != null) && (f.exists()))
      {
        try {
          SAXBuilder jdomBuilder = new SAXBuilder();
          grid = jdomBuilder.build(f);
        }
        catch (Exception e)
        {
          WFRSkin.logger.error("", "", e);
        }
      } else {
        grid = new Document(new Element(a.a("")));
        grid.setProperty(a.a(""), true);
      }
      
      if (((f = Functions.getDBFile(sys, conn, folder + a.a("") + SKIN_FILE, isExternal)) != null) && (!f.exists()))
      {
        skin = null;
      }
      
      // skin is still null at this point whichever way the file check went, so it ends as
      // defaultSkin.
      if (skin == null) {
        skin = defaultSkin;
      }
    }
    
    public String getUser()
    {
      return user;
    }
    
    /**
     * If the grid file exists (getDBFile is called with an extra false argument), grid is replaced
     * by what Functions.parseXML returns. A parse error is logged with the user and system code
     * and keeps the old grid. Otherwise the grid is reset to an empty document.
     */
    public void setGridDefinition()
    {
      Document dgrid = null;
      boolean isExternal = Functions.isExternalUserOrForm(user);
      File f;
      if (((f = Functions.getDBFile(sys, data.connection(), folder + a.a("") + GRID_FILE, isExternal, false)) != null) && (f.exists()))
      {
        try
        {
          dgrid = Functions.parseXML("", null, false);
          
          grid = dgrid;
        }
        catch (Exception e)
        {
          WFRSkin.logger.error(user, sys.getCode(), e);
        }
      } else {
        grid = new Document(new Element(a.a("")));
        grid.setProperty(a.a(""), true);
      }
    }
    
    /**
     * Serializes the whole grid in Settings.CHARSET and stores it under the same folder path used
     * for loading. Errors propagate to the caller.
     */
    private void saveGridToFile()
      throws Exception
    {
      byte[] s = Functions.documentToString(grid).getBytes(Settings.CHARSET);
      Functions.saveDBFile(sys, data.connection(), folder + a.a("") + GRID_FILE, s, Functions.isExternalUserOrForm(user));
    }
    
    public WFRSkin.WFRSkinInfo getSkin()
    {
      return skin;
    }
    
    /**
     * Only the saved copy is written, so unsaved working edits never reach storage.
     */
    private void saveToFile()
      throws Exception
    {
      byte[] s = Functions.documentToString(advancedQueryOrg).getBytes(Settings.CHARSET);
      Functions.saveDBFile(sys, data.connection(), folder + a.a("") + ADVANCED_QUERY_FILE, s, Functions.isExternalUserOrForm(user));
    }
    
    /**
     * Appends a child whose text is field, a separator, then value. It does not check for an
     * existing entry; changeAdvancedField does.
     */
    public void addAdvancedField(String id, String field, String value)
    {
      Element element = getAdvancedFieldsElement(id);
      Element value_ = new Element(a.a(""));
      value_.setText(field + a.a("") + value);
      element.addContent(value_);
    }
    
    /**
     * index counts child elements only; an out-of-range index throws from the list.
     */
    public void removeAdvancedField(String id, int index)
    {
      Element cnt;
      List c = (cnt = getAdvancedFieldsElement(id)).getChildren();
      cnt.removeContent((Content)c.get(index));
    }
    
    public void clearAdvancedField(String id)
    {
      getAdvancedFieldsElement(id).removeContent();
    }
    
    // Cached per id; falls back to the working copy of the advanced query document
    private Element getAdvancedFieldsElement(String id)
    {
      Element element = null;
      // On first use of an id, the element is looked up or created in advancedQuery and cached. A
      // null result is stored but treated as a miss next time.
      if (loaded.get(id) == null) {
        element = getAdvancedFieldsElement(id, advancedQuery);
      } else {
        element = loaded.get(id);
      }
      loaded.put(id, element);
      return element;
    }
    
    // Finds or creates the element for the id and its unsaved child
    private Element getAdvancedFieldsElement(String id, Document adq)
    {
      Element result = null;
      try {
        XPath query = XPath.newInstance(a.a("") + id + "");
        result = (Element)query.selectSingleNode(adq);
        if (result == null) {
          // No element exists for this id, so one carrying the id attribute is appended to the
          // root.
          Element fields = new Element(a.a(""));
          fields.setAttribute(a.a(""), id);
          adq.getRootElement().addContent(fields);
          result = fields;
        }
        // The returned element is the unsaved child, not the id element itself. A newly created
        // child gets a fixed marker attribute. After an XPath error, result may be null or the id
        // element.
        Element no_sql = result.getChild(a.a(""));
        if (no_sql == null) {
          no_sql = new Element(a.a(""));
          no_sql.setAttribute(a.a(""), a.a(""));
          result.addContent(no_sql);
          result = no_sql;
        } else {
          result = no_sql;
        }
      } catch (Exception e) {
        WFRSkin.logger.error("", "", result);
      }
      
      return result;
    }
    
    /**
     * Throws ERROR_QUERY_NOT_EXISTS when the name is absent. Otherwise it deletes the query from
     * the saved copy, discards working edits by clearing the cache and recloning, then writes the
     * file.
     */
    public void removeSavedQuery(String id, String name)
      throws Exception
    {
      XPath query = XPath.newInstance(a.a("") + id + a.a("") + name + a.a(""));
      Element query_ = (Element)query.selectSingleNode(advancedQueryOrg);
      if (query_ == null) throw new WFRException(ExceptionMessage.ERROR_QUERY_NOT_EXISTS);
      Element father = (Element)query_.getParent();
      father.removeContent(query_);
      loaded.clear();
      advancedQuery = ((Document)advancedQueryOrg.clone());
      saveToFile();
    }
    
    /**
     * Updates the first child whose leading token matches field, ignoring case; otherwise appends
     * a new child.
     */
    public void changeAdvancedField(String id, String field, String value)
    {
      Element element = getAdvancedFieldsElement(id);
      Element value_;
      if ((value_ = find(field, element)) == null) {
        addAdvancedField(id, field, value);
      } else {
        value_.setText(field + a.a("") + value);
      }
    }
    
    /**
     * Each child's text is tokenized on the separator, and its first token is trimmed and compared
     * ignoring case. A child whose text starts with " Name " matches the field "name". nextToken
     * throws on a child with no tokens.
     */
    private Element find(String field, Element test) {
      List managed = test.getChildren();
      Element element = null;
      for (int i = 0; i < managed.size(); i++) {
        String value = ((Element)managed.get(i)).getValue();
        StringTokenizer st = new StringTokenizer(value, a.a(""));
        if (field.equalsIgnoreCase(st.nextToken().trim())) {
          element = (Element)managed.get(i);
          break;
        }
      }
      return element;
    }
    
    /**
     * Throws ERROR_REPEATED_QUERY_NAME when the name already exists for the id. Otherwise it
     * merges each map entry into the working element, then copies that element, under the given
     * name, into the saved copy. Unsaved children are stripped there, the working copy is
     * recloned, and the cache is pointed at the newly saved query.
     */
    public void saveAdvancedField(String id, Map<String, String> h, String name)
      throws Exception
    {
      XPath query = XPath.newInstance(a.a("") + id + a.a("") + name + a.a(""));
      if ((Element)query.selectSingleNode(advancedQueryOrg) != null) {
        throw new WFRException(ExceptionMessage.ERROR_REPEATED_QUERY_NAME, name);
      }
      Object[] keys = h.keySet().toArray();
      for (int i = 0; i < keys.length; i++) {
        changeAdvancedField(id, (String)keys[i], h.get(keys[i]));
      }
      
      // The clone has no parent, which JDOM requires before the element can be added to the other
      // document.
      Element up = (Element)getAdvancedFieldsElement(id).clone();
      // Looking the id up in the saved copy creates the id element and its unsaved child if they
      // are missing, so getParentElement below is the id element.
      Element element = getAdvancedFieldsElement(id, advancedQueryOrg);
      Element name_ = up;
      name_.setAttribute(a.a(""), name);
      element.getParentElement().addContent(name_);
      removeNotSaved((Element)element.getParent());
      advancedQuery = ((Document)advancedQueryOrg.clone());
      loaded.clear();
      query = XPath.newInstance(a.a("") + id + a.a("") + name + a.a(""));
      element = (Element)query.selectSingleNode(advancedQuery);
      // Further edits for this id now apply to the saved query's element in the fresh working
      // copy.
      loaded.put(id, element);
      saveToFile();
    }
    
    /**
     * Selects nodes with a fixed XPath relative to element and removes each one from element.
     */
    private void removeNotSaved(Element element)
      throws Exception
    {
      XPath query = XPath.newInstance(a.a(""));
      List l = query.selectNodes(element);
      for (int i = 0; i < l.size(); i++) {
        Element element_ = (Element)l.get(i);
        element.removeContent(element_);
      }
    }
    
    /**
     * Resets the working copy from the saved copy. If the named query exists, it becomes the
     * cached element for the id. Exceptions are silently ignored.
     */
    public void restoreAdvancedField(String id, String name)
    {
      try {
        advancedQuery = ((Document)advancedQueryOrg.clone());
        XPath query = XPath.newInstance(a.a("") + id + a.a("") + name + a.a(""));
        Element element;
        if ((element = (Element)query.selectSingleNode(advancedQuery)) != null)
        {
          if (loaded.containsKey(id))
            loaded.remove(id);
          loaded.put(id, element);
        }
      } catch (Exception e) {}
    }
    
    /**
     * Takes the text before the first separator of each field. A text without the separator gives
     * indexOf -1, and substring then throws.
     */
    public ArrayList<String> getAdvancedFieldNames(String id) {
      ArrayList<String> fields = getAdvancedFields(id);
      fields.trimToSize();
      ArrayList<String> names = new ArrayList();
      for (int i = 0; i < fields.size(); i++) {
        String field = fields.get(i);
        names.add(field.substring(0, field.indexOf(a.a(""))));
      }
      names.trimToSize();
      return names;
    }
    
    /**
     * Returns the text of each child in document order, or null when no element could be found.
     */
    public ArrayList<String> getAdvancedFields(String id) {
      Element element = getAdvancedFieldsElement(id);
      ArrayList<String> fields = null;
      if (element != null) {
        List managed = element.getChildren();
        fields = new ArrayList();
        int size = managed.size();
        for (int i = 0; i < size; i++) fields.add(((Element)managed.get(i)).getValue());
        fields.trimToSize();
      }
      return fields;
    }
    
    /**
     * Collects the name attribute of each element the id-based XPath matches, skipping one fixed
     * name value. Exceptions are swallowed: names then holds what was collected, or null if XPath
     * creation failed.
     */
    public ArrayList<String> getSavedQueries(String name) {
      XPath query = null;
      List queries = null;
      ArrayList<String> names = null;
      try {
        query = XPath.newInstance(a.a("") + name + a.a(""));
        queries = query.selectNodes(advancedQueryOrg);
        names = new ArrayList();
        for (int i = 0; i < queries.size(); i++) {
          String nm = ((Element)queries.get(i)).getAttributeValue(a.a(""));
          if (nm.equals(a.a(""))) {
            continue;
          }
          names.add(nm);
        }
        
        names.trimToSize();
      } catch (Exception e) {}
      return names;
    }
    
    /**
     * Merges the saved layout with the defaults and returns default clones in saved order.
     * Defaults A, B, C with saved B, X give children B, X, A, C after the append step; X is
     * removed and the result is B, A, C. The changes are not written here.
     */
    public List getGridFields(String stringId, List<?> gridDefaults)
    {
      Element eGrid = getGridElement(stringId);
      if (eGrid == null) {
        // No saved layout: one child per default, in default order, with the default width.
        eGrid = new Element(a.a(""));
        eGrid.setAttribute(a.a(""), stringId);
        grid.getRootElement().addContent(eGrid);
        
        for (int i = 0; i < gridDefaults.size(); i++) {
          Element elField = new Element(a.a(""));
          WFRGridShowInterface wf = (WFRGridShowInterface)gridDefaults.get(i);
          elField.setText(wf.getGridField());
          elField.setAttribute(a.a(""), "");
          elField.setAttribute(a.a(""), String.valueOf(wf.getGridWidth()));
          eGrid.addContent(elField);
        }
      }
      else {
        // Append defaults that are not yet in the saved grid
        for (int i = 0; i < gridDefaults.size(); i++) {
          WFRGridShowInterface wf = (WFRGridShowInterface)gridDefaults.get(i);
          if (contentIndexOf(eGrid, wf.getGridField()) == -1)
          {
            Element elField = new Element(a.a(""));
            elField.setText(wf.getGridField());
            elField.setAttribute(a.a(""), "");
            elField.setAttribute(a.a(""), String.valueOf(wf.getGridWidth()));
            eGrid.addContent(elField);
          }
        }
      }
      
      List ls = eGrid.getChildren();
      ArrayList<WFRGridShowInterface> out = new ArrayList(gridDefaults.size());
      List<Element> toRemove = new ArrayList(gridDefaults.size());
      for (int i = 0; i < ls.size(); i++) {
        Element e = (Element)ls.get(i);
        int index;
        if ((index = indexOf(gridDefaults, e.getValue())) != -1)
        {
          try {
            // Clones keep gridDefaults unchanged. A failed clone, a missing show attribute (equals
            // on null) or a width that Integer.valueOf rejects throws; the entry is then dropped.
            WFRGridShowInterface w = (WFRGridShowInterface)((WFRGridShowInterface)gridDefaults.get(index)).clone();
            if (e.getAttributeValue(a.a("")).equals("")) {
              w.setGridShow(true);
            } else
              w.setGridShow(false);
            if (e.getAttributeValue(a.a("")) != null) {
              w.setGridWidth(Integer.valueOf(e.getAttributeValue(a.a(""))).intValue());
            }
            out.add(w);
          }
          catch (Exception err)
          {
            toRemove.add(e);
          }
        } else toRemove.add(e);
      }
      // Saved entries without a matching default are dropped
      for (int i = 0; i < toRemove.size(); i++) {
        // Removal waits until after the scan because getChildren returns a live list; removing
        // inside the loop would shift indexes and skip elements.
        eGrid.removeContent((Content)toRemove.get(i));
      }
      
      out.trimToSize();
      return out;
    }
    
    /**
     * Exact, case-sensitive match on child text, scanning a copy of the children list.
     */
    private int contentIndexOf(Element element, String text)
    {
      ArrayList<Element> list = new ArrayList(element.getChildren());
      list.trimToSize();
      for (int i = 0; i < list.size(); i++) {
        if ((list.get(i).getText() != null) && (list.get(i).getText().equals(text))) return i;
      }
      return -1;
    }
    
    /**
     * First default whose grid field equals text exactly, or -1.
     */
    private int indexOf(List<?> l, String text) {
      int out = -1;
      for (int i = 0; i < l.size(); i++) {
        if (((WFRGridShowInterface)l.get(i)).getGridField().equals(text)) {
          out = i;
          break;
        }
      }
      return out;
    }
    
    /**
     * Drops the saved layout for gridId and writes the file, so the next getGridFields rebuilds it
     * from the defaults. Nothing happens when no layout exists.
     */
    public void revertDefaultGrid(String gridId)
      throws Exception
    {
      Element eGrid;
      if ((eGrid = getGridElement(gridId)) != null) {
        eGrid.getParent().removeContent(eGrid);
        saveGridToFile();
      }
    }
    
    /**
     * Sets the show attribute of the child at index to one of two fixed values, depending on
     * whether gridShow equals "", then saves. It does nothing when the grid id is missing.
     */
    public void setGrid(String commandId, int index, String gridShow) throws Exception
    {
      Element eGrid = getGridElement(commandId);
      if (eGrid != null) {
        Element element = (Element)eGrid.getChildren().get(index);
        if (gridShow.equals("")) element.setAttribute(a.a(""), ""); else {
          element.setAttribute(a.a(""), "");
        }
        saveGridToFile();
      }
    }
    
    /**
     * An unknown grid id or field changes nothing and writes nothing.
     */
    public void setGridSize(String commandId, String field, int width) throws Exception
    {
      Element eGrid = getGridElement(commandId);
      if (eGrid != null) {
        List es = eGrid.getChildren();
        int index_;
        if ((index_ = contentIndexOf(eGrid, field)) != -1) {
          Element element = (Element)es.get(index_);
          element.setAttribute(a.a(""), String.valueOf(width));
          saveGridToFile();
        }
      }
    }
    
    // Swaps the field at index with the one before it
    public void upGrid(String stringId, int index) throws Exception
    {
      // Index 0 or a missing grid does nothing; an index past the end throws.
      Element eGrid = getGridElement(stringId);
      if ((eGrid != null) && (index > 0)) {
        List children = eGrid.getChildren();
        Element up = (Element)children.get(index - 1);
        Element element = (Element)children.get(index);
        // The clone keeps the element's original values before they are overwritten. For index 2,
        // children 1 and 2 exchange their text and both attributes, while the element objects stay
        // in place.
        Element elementUp = (Element)((Element)children.get(index)).clone();
        element.setAttribute(a.a(""), up.getAttributeValue(a.a("")));
        element.setAttribute(a.a(""), up.getAttributeValue(a.a("")));
        element.setText(up.getValue());
        up.setAttribute(a.a(""), elementUp.getAttributeValue(a.a("")));
        up.setAttribute(a.a(""), elementUp.getAttributeValue(a.a("")));
        up.setText(elementUp.getValue());
        saveGridToFile();
      }
    }
    
    /**
     * Returns the first match in grid, or null when there is none. An XPath error is logged and
     * also gives null.
     */
    private Element getGridElement(String stringId)
    {
      Element eGrid = null;
      XPath query;
      try {
        query = XPath.newInstance(a.a("") + stringId + a.a(""));
        eGrid = (Element)query.selectSingleNode(grid);
      } catch (Exception e) {
        WFRSkin.logger.error("", "", eGrid);
      }
      return eGrid;
    }
  }
}
