package wfr.rules;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

public class WFRRuleManager
{

  public static final String CODE_EXTENSION = (Functions.isDotNetPlatform() ? a.a("") : "");
  public static final int SERVER = 2;
  public static final int CLIENT = 1;
  public static final int DATABASE = 0;

  private static Logger logger = Logger.getLogger(WFRRuleManager.class);
  private Map<String, Rule> rules = Collections.synchronizedMap(new HashMap<String, Rule>());

  private String fileDir;
  private String filePackage;

  private RulesClassLoader rulesClassLoader;

  private WebServiceImporter wsImporter;

  private WebServiceImporter2 wsImporter2;

  private WFRSystem sys;

  private static final String wfrRuleName = "";

  private Map<Integer, WFRRule> runningRules = new HashMap<Integer, WFRRule>();
  private Map<String, String> javaFunctions;

  public WFRRuleManager (WFRSystem system) throws Exception
  {
    wsImporter = new WebServiceImporter();

    wsImporter2 = new WebServiceImporter2();

    // carregador das classes das regras compiladas
    this.rulesClassLoader = new RulesClassLoader();

    // mapeando as funções java do servidor
    javaFunctions = Collections.synchronizedMap(new HashMap<String, String>());

    // nome da pasta do sistema
    String folder = a.a("") + system.getCode().toLowerCase() + a.a("");

    // local onde deverão ser salvos os arquivos gerados
    this.fileDir = Functions.rulesSourceFolder() + folder;

    // nome do pacote das regras do sistema
    this.filePackage = a.a("") + system.getCode().toLowerCase() + a.a("");

    // guarda o WFRSystem
    this.sys = system;
  }

  public WebServiceImporter getWebServiceImporter()
  {
    return wsImporter;
  }

  public WebServiceImporter2 getWebServiceImporter2()
  {
    return wsImporter2;
  }

  public synchronized void addRunningRule(WFRRule rule)
  {
    runningRules.put(rule.getRID(), rule);
  }

  public synchronized void removeRunningRule(WFRRule rule)
  {
    runningRules.remove(rule.getRID());
  }

  public synchronized WFRRule getRunningRule(int rid) throws Exception
  {
    if (runningRules.containsKey(rid)) return runningRules.get(rid);
    else throw new WFRException(ExceptionMessage.ERROR_STOPPED_RULE_EXECUTION);
  }

  public synchronized Object[] getRunningRules()
  {
    return runningRules.values().toArray();
  }

  /**
   * Retorna o sys (WFRSystem)
   */
  public WFRSystem getSys()
  {
    return this.sys;
  }

  /**
   * Retorna o caminho da regra
   */
  @SuppressWarnings("deprecation")
  public String rulePath(String name, String hash)
  {
    if(!Functions.isDotNetPlatform())
    {
      return Functions.classFolder() + File.separator + this.filePackage.replace(a.a(""), File.separator) + File.separator + Functions.reduceVariable(name) + a.a("") + hash;
    }
    else
    {
      return Functions.classFolder() + File.separator + this.filePackage.replace(a.a(""), File.separator) + File.separator + filePackage+ a.a("") + Functions.reduceVariable(name) + a.a("") + hash + a.a("");
    }
  }


  /**
   * Apaga os arquivos-fonte das regras do sistema no diretório de fontes
   */
  public void removeRules()
  {
    File rule_classes = new File(fileDir);

    if(rule_classes.exists())
    {
      File[] files = rule_classes.listFiles(new WFRSystemRulesFilenameFilter(this.sys));

      for(File file : files)
      {
        file.delete();
      }
    }
  }

  /**
   * Retorna o class registrado
   */
  public Class<?> getRuleClass(String name)
  {
    try
    {
      return WebrunClassLoader.forName(this.filePackage + a.a("") + RulesFunctions.reduceVariable(name));
    }
    catch (Exception ex)
    {
      // tenta carregar com o nome da regra sem redução
      try
      {
        return WebrunClassLoader.forName(this.filePackage + a.a("") + name);
      }
      catch (Exception ex2)
      {
      }
    }
    return null;
  }

  /**
   * Cria o arquivo-fonte da regra
   */
  public String createSourceFile(DBConnection frdbc, String rule) throws Exception
  {
    return this.create(frdbc, rule, "", false, true, false, false, false);
  }

  /**
   * Processa a regra indicada
   */
  @SuppressWarnings("unchecked")
  public String create(DBConnection frdbc, String rule, String sessionSuffix, boolean checkHash, boolean needCompileFunction, boolean debugMode, boolean profileMode, boolean forCreateOnly) throws Exception
  {
    frdbc = sys.getFRConnection(frdbc);
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    String path = null;

    try
    {
      // cria a string com a sql
      StringBuilder strSQL = new StringBuilder();

      strSQL.append(a.a(""));
      strSQL.append(a.a(""));
      strSQL.append(a.a(""));

      pstmt = frdbc.getPreparedStatement(strSQL.toString());
      pstmt.setString(1, rule);

      rs = pstmt.executeQuery();
      if (rs.next())
      {
        int alvo = rs.getInt(a.a(""));
        checkTarget(rule, alvo);

        String nomeOriginal = rs.getString(a.a(""));
        String hash = rs.getString(a.a(""));
        String descricao = rs.getString(a.a(""));

        String body = "";

        int colIndex = rs.findColumn(a.a(""));
        byte[] resultBuffer;

        switch (rs.getMetaData().getColumnType(colIndex))
        {
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.BLOB:
            resultBuffer = rs.getBytes(colIndex);

            if (Functions.isGZipCompressed(resultBuffer))
            {
              body = Functions.uncompressing(resultBuffer);
            }
            else
            {
              body = new String(rs.getBytes(colIndex), Settings.CHARSET);
            }
          break;
          default:
            body = rs.getString(colIndex);
        }

        Rule r = new Rule();

        // define todas as propriedades da classe
        r.setNomeOriginal(nomeOriginal);
        r.setHash(hash);
        r.setDescricao(descricao);
        r.setDebugMode(debugMode);
        r.setProfileMode(profileMode);

        // verifica se o hash da regra mudou
        if(checkHash)
        {
          if(rules.get(rule + sessionSuffix) != null)
          {
            Rule currentRule = rules.get(rule + sessionSuffix);

            // verifica se o hash da regra é o mesmo atual e antigo
            if(currentRule.getHash().equals(r.getHash()))
            {
              // a regra não mudou
              return null;
            }
          }
        }

        // gera o nome da regra compilada
        r.setNome(RulesFunctions.reduceVariable(r.getNomeOriginal() + sessionSuffix));

        // resolve a regra criando o documento
        InputSource iSource = new InputSource();
        iSource.setCharacterStream(new StringReader(body.trim()));

        // inicia o parser do XML sem entidades externas
        SAXBuilder sb = new SAXBuilder();
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // cria o documento
        Document doc = sb.build(iSource);

        // seta o elemento root
        Element rootElement = doc.getRootElement();
        r.setRoot(rootElement);

        // gera o código da função
        WFRRuleCompilerAb compiler = this.getRuleCompilerInstance(frdbc, needCompileFunction);
        compiler.getFunction(r, this.filePackage, "");

        // define o caminho e nome para salvar o arquivo gerado
        path = fileDir + r.getNome() + CODE_EXTENSION;
        r.setPath(path);

        // compila a classe
        if(forCreateOnly)
        {
          // verifica se a classe compilada já não existe
          if(!rulesClassLoader.classFileExists(filePackage + a.a("") + r.getNome() + sessionSuffix, r.getHash()))
          {
            // grava o código gerado
            Functions.saveBytesToFile(r.getFunction().getBytes(Settings.CHARSET), path);

            rulesClassLoader.compile(path, r.getNomeOriginal(), r.getHash());
          }

          // limpa todos os dados da regra
          this.cleanRule(r);

          // coloca a regra no mapa
          rules.put(rule + sessionSuffix, r);
        }
        else
        {
          // grava o código gerado
          Functions.saveBytesToFile(r.getFunction().getBytes(Settings.CHARSET), path);
        }
      }
      else
      {
        // se não select retornar nada retorna o caminho se existir
        if(rules.get(rule + sessionSuffix) != null)
        {
          path = rules.get(rule + sessionSuffix).getPath();
        }
        else
        {
          // find the file name
          if((sessionSuffix.startsWith(a.a("")) || sessionSuffix.startsWith(a.a(""))) && rules.get(rule) != null)
          {
            path = rules.get(rule).getPath();
          }
          else throw new WFRRuleException(ExceptionMessage.ERROR_RULE_NOT_FOUND, rule + sessionSuffix);
        }
      }
    }
    catch (SQLException ex)
    {
      logger.error("" , sys.getCode(), ex.getMessage(), ex);
    }
    finally
    {
      DBConnection.close(rs);
      sys.closeTempConnection(frdbc);
    }
    return path;
  }

  /**
   * Limpa a classe da regra do objeto
   */
  private void cleanRule(Rule r)
  {
    // reseta as variáveis
    r.setFunction(null);
    r.setRoot(null);
  }

  
  /**
   * Processo de criação da regra apartir do conteudo XML
   */
  public String createFromXML(DBConnection frdbc, Element ruleElement) throws Exception
  {
    return this.createFromXML(frdbc, ruleElement, "");
  }

  /**
   * Processo de criação da regra apartir do conteudo XML
   */
  @SuppressWarnings("unchecked")
  public String createFromXML(DBConnection frdbc, Element ruleElement, String sessionSuffix) throws Exception
  {
    // recupera o nome original
    String nomeOriginal = ((Element)XPath.newInstance(a.a("")).selectSingleNode(ruleElement)).getTextTrim();

    // target
    Element targetElement = (Element)XPath.newInstance(a.a("")).selectSingleNode(ruleElement);
    if(targetElement != null && targetElement.getTextTrim().length() > 0 && Functions.isNumeric(targetElement.getTextTrim()))
    {
      int alvo =  Integer.parseInt(targetElement.getTextTrim());
      checkTarget(nomeOriginal, alvo);
    }

    // recupera o hash
    String hash = "";
    if(this.sys.isReloadable())
    {
      hash = ((Element)XPath.newInstance(a.a("")).selectSingleNode(ruleElement)).getTextTrim();
    }

    // recupera a descrição
    String descricao = ((Element)XPath.newInstance(a.a("")).selectSingleNode(ruleElement)).getTextTrim();

    // recupera o corpo da regra
    String source = Functions.getStringFromBase64(((Element)XPath.newInstance(a.a("")).selectSingleNode(ruleElement)).getText()).trim();

    // cria a nova regra para ser compilada
    Rule r = new Rule();

    // seta todas as propriedades da regra
    r.setNomeOriginal(nomeOriginal);
    r.setHash(hash);
    r.setDescricao(descricao);

    // gera o nome da regra compilada
    r.setNome(RulesFunctions.reduceVariable(r.getNomeOriginal() + sessionSuffix));

    Document doc = Functions.parseXMLString(source, null, false);

    // seta o elemento root
    r.setRoot(doc.getRootElement());

    // recupera o compilador de regras
    WFRRuleCompilerAb compiler = this.getRuleCompilerInstance(frdbc, true);
    compiler.getFunction(r, this.filePackage, "");

    // define o caminho e nome para salvar o arquivo gerado
    String path = fileDir + r.getNome() + CODE_EXTENSION;
    r.setPath(path);

    if(this.sys.isReloadable())
    {
      // if rule class doesn't exists
      if(!rulesClassLoader.classFileExists(filePackage + a.a("") + r.getNome(), hash))
      {
        // grava o código gerado
        Functions.saveBytesToFile(r.getFunction().getBytes(Settings.CHARSET), path);

        rulesClassLoader.compile(path, r.getNomeOriginal(), r.getHash());
      }
      else if(this.sys.isForCodeGeneration())
      {
        // grava o código gerado
        Functions.saveBytesToFile(r.getFunction().getBytes(Settings.CHARSET), path);
      }
    }
    else
    {
      if(!WebrunClassLoader.classFileExists(filePackage + a.a("") + r.getNome()))
      {
        // grava o código gerado
        Functions.saveBytesToFile(r.getFunction().getBytes(Settings.CHARSET), path);

        if (Functions.isDotNetPlatform()){
          rulesClassLoader.compile(path, r.getNomeOriginal(), r.getHash());
        }

        // else compiles the java file
        else{
          Functions.compileFile(path, r.getNome());
        }
      }
    }

    // limpa todos os dados da regra
    this.cleanRule(r);

    // coloca a regra no mapa
    rules.put(nomeOriginal + sessionSuffix, r);

    return path;
  }

  /**
   * Cria um objeto WFRRuleCompilerAb apartir da classe de compilação
   * informada na classe de conexão.
   */
  @SuppressWarnings("unchecked")
  private WFRRuleCompilerAb getRuleCompilerInstance(DBConnection frdbc, boolean needCompileAll) throws ClassNotFoundException, Exception
  {
    // carrega a classe de compilação para ser instanciada
    Class<?> c;
    String compilerName = frdbc.getDriverName() + "";

    // tenta carregar o class registrado na classe
    try
    {
      c = Class.forName(compilerName);
    }
    catch (ClassNotFoundException ex)
    {
      // tenta carregar a classe padrão
      c = Class.forName("");
    }

    // recupera o construtor
    Constructor<?> constructor = c.getConstructor(new Class[]{WFRSystem.class, boolean.class});
    return (WFRRuleCompilerAb) constructor.newInstance(new Object[]{sys, needCompileAll});
  }

  /**
   * Recupera a classe já compilada. Se ela não existir, o processo de
   * compilação será iniciado
   */
  public WFRRule getRuleClass(String rule, WFRRuleClient client, DBConnection frdbc, WFRFormData formdata, boolean needCompileAll) throws Exception
  {
    WFRRule rFunction;
    // se o sistema é recarregável
    if(this.sys.isReloadable())
    {
      boolean debugMode = false;
      boolean profileMode = false;

      String sessionSuffix = "";

      if(client != null)
      {
        // pega a instância do sistema de debug
        DebugManager dm = DebugManager.getDebugManager(client.getSessionID(), this.sys);

        // pega a instancia do profileManager
        ProfileManager pm = ProfileManager.getProfileManager(this.sys, client.getSessionID());

        // if the user is on debug mode
        if(dm.isActive())
        {
          debugMode = true;

          // seta o sessionID para gerar um arquivo único com o ID da sessão
          sessionSuffix = a.a("") + dm.getSessionID();

          // need to compile for each debug user
          needCompileAll = true;
        }
        // if the user is on profiles
        else if(pm.isActive())
        {
          profileMode = true;

          // seta o sessionID para gerar um arquivo único com o ID da sessão
          sessionSuffix = a.a("") + pm.getSessionID();

          // need to compile for each profileManager user
          needCompileAll = true;
        }
      }

      if(this.rules.containsKey(rule + sessionSuffix))
      {
        // existe a regra. Verifica se o hash é o mesmo de forma que já poderá ser intanciada
        if(needCompileAll)
        {
          // cria e recarrega a regra
          this.create(frdbc, rule, sessionSuffix, true, needCompileAll, debugMode, profileMode, true);
        }
      }
      else
      {
        // cria e recarrega a regra
        this.create(frdbc, rule, sessionSuffix, false, needCompileAll, debugMode, profileMode, true);
      }

      try
      {
        rFunction = this.getCompiledRuleClass(rule, sessionSuffix, client, frdbc, formdata);
      }
      // if there's a problem trying to get the class again
      catch (Exception ex)
      {
        rFunction = this.getCompiledRuleClass(rule, "", client, frdbc, formdata);
      }

      // seta o modo ao qual a regra está sendo executada
      rFunction.setDevelopmentMode(needCompileAll);
    }
    else
    {
      rFunction = this.getRuleInstance(rule, frdbc, client, formdata);
    }

    return rFunction;
  }

  /**
   * Retorna o objeto da regra compilada
   */
  public WFRRule getCompiledRuleClass(String rule, String sessionSuffix, WFRRuleClient client, DBConnection frdbc, WFRFormData formdata) throws Exception
  {
    // retorna a regra do mapa
    Rule r = rules.get(rule + sessionSuffix);

    // carrega a classe da regra
    Class<?> c = rulesClassLoader.loadClass(this.filePackage + a.a("") + r.getNome(), r.getHash());

    if(c == null)
    {
      throw new WFRException(ExceptionMessage.ERROR_RULE_CLASS_NOT_FOUND, a.a("") + this.sys.getCode().toLowerCase() + a.a("") + r.getNome());
    }

    // cria o objeto da regra
    WFRRule rule2 = WFRRule.class.cast(c.newInstance());
    rule2.create(this, frdbc, client, formdata);

    // registra o nome da regra
    rule2.setRuleName(rule);

    return rule2;
  }

  /**
   * Retorna o valor da função em Java
   */
  public WFRRule getJavaFunction(String ruleDescription, DBConnection frdbc, WFRRuleClient client, WFRFormData formdata) throws Exception
  {
    String className = null;
    boolean hasJavaFunctionCompiled = (className = javaFunctions.get(ruleDescription)) != null;
    Class<?> c;

    if(hasJavaFunctionCompiled)
    {
    	c = WebrunClassLoader.forName(className);
    }
    else
    {
      String javaName = a.a("") + Math.abs(ruleDescription.hashCode());

      if(!WebrunClassLoader.classFileExists(className = filePackage + a.a("") + javaName))
      {
        WFRRuleCompilerAb compiler = getRuleCompilerInstance(frdbc, false);
        StringBuilder source = compiler.compileJavaFunction(ruleDescription, this.filePackage, javaName, "");

        Functions.saveBytesToFile(source.toString().getBytes(Settings.CHARSET), fileDir + javaName + CODE_EXTENSION);
        Functions.compileFile(fileDir + javaName + CODE_EXTENSION, a.a("") + className + "");
      }

      javaFunctions.put(ruleDescription, className);
      c = WebrunClassLoader.forName(className);
    }

    // obtem a instancia do objeto
    WFRRule rule = WFRRule.class.cast(c.newInstance());
    rule.create(this, frdbc, client, formdata);

    return rule;
  }

  /**
   * Retorna a instância de um objeto de regra
   */
  @SuppressWarnings("unchecked")
  public WFRRule getRuleInstance(String rule, DBConnection frdbc, WFRRuleClient client, WFRFormData formdata) throws Exception
  {
    // get the instance of the class
    Class<?> c = WebrunClassLoader.forName(this.filePackage + a.a("") + RulesFunctions.reduceVariable(rule));
    Constructor<?> constructor = c.getConstructor(new Class[]{WFRRuleManager.class, DBConnection.class, WFRRuleClient.class, WFRFormData.class});
    WFRRule rule2 = WFRRule.class.cast(constructor.newInstance(new Object[]{this, frdbc, client, formdata}));
    rule2.create(this, frdbc, client, formdata);

    // registra o nome da regra
    rule2.setRuleName(rule);

    return rule2;
  }

  /**
   * Verifica se regra compilada existe
   */
  public boolean ruleExists(String ruleName, String hash) throws Exception
  {
    return WebrunClassLoader.classFileExists(this.filePackage + a.a("") + Functions.reduceVariable(ruleName), hash);
  }

  public Rule getRuleDefinition(DBConnection frdbc, String rule) throws Exception
  {
    frdbc = sys.getFRConnection(frdbc);
    ResultSet rs = null;
    Rule r = null;

    // cria a sql de dados da session
    StringBuilder strSQL;
    PreparedStatement pstmt;

    try
    {
      strSQL = new StringBuilder();

      strSQL.append(a.a(""));
      strSQL.append(a.a(""));
      strSQL.append(a.a(""));

      pstmt = frdbc.getPreparedStatement(strSQL.toString());

      pstmt.setString(1, rule);

      // se encontrou alguma coisa retorna
      rs = pstmt.executeQuery();
      if (rs.next())
      {
        String nomeOriginal = rs.getString(a.a(""));
        String hash = rs.getString(a.a(""));
        String descricao = rs.getString(a.a(""));

        String body = "";

        int colIndex = rs.findColumn(a.a(""));
        byte[] resultBuffer;

        switch (rs.getMetaData().getColumnType(colIndex))
        {
          case Types.LONGVARBINARY:
          case Types.VARBINARY:
          case Types.BINARY:
          case Types.BLOB:
            resultBuffer = rs.getBytes(colIndex);

            if (Functions.isGZipCompressed(resultBuffer))
            {
              body = Functions.uncompressing(resultBuffer);
            }
            else
            {
              body = new String(rs.getBytes(colIndex), Settings.CHARSET);
            }
          break;
          default:
            body = rs.getString(colIndex);
        }

        r = new Rule();

        // define todas as propriedades da classe
        r.setNomeOriginal(nomeOriginal);
        r.setHash(hash);
        r.setDescricao(descricao);

        // gera o nome da regra compilada
        r.setNome(RulesFunctions.reduceVariable(r.getNomeOriginal()));

        // resolve a regra criando o documento
        InputSource iSource = new InputSource();
        iSource.setCharacterStream(new StringReader(body.trim()));

        // inicia o parser do XML sem entidades externas
        SAXBuilder sb = new SAXBuilder();
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // cria o documento
        Document doc = sb.build(iSource);

        // seta o elemento root
        Element rootElement = doc.getRootElement();
        r.setRoot(rootElement);
      }
      else
      {
        throw new WFRRuleException(ExceptionMessage.ERROR_RULE_NOT_FOUND, rule);
      }
    }
    finally
    {
      DBConnection.close(rs);
      sys.closeTempConnection(frdbc);
    }

    return r;
  }

  /**
   * Verifica o target. Se não for uma regra de servidor gera exceção
   */
  private void checkTarget(String rule, int alvo) throws WFRException
  {
    if(alvo != WFRRuleManager.SERVER)
    {
      throw new WFRException(ExceptionMessage.ERROR_SERVER_RULE_TYPE, rule);
    }
  }

  /**
   * Copia os arquivos compilados para outro local
   */
  public void copyCompiledClass(String rule, String hash, String destination) throws Exception 
  {
    File file = new File(this.getSys().getRuleManager().rulePath(rule, hash));
    
    if(!Functions.isDotNetPlatform())
    {
      // copy file to new location
      Functions.copyFileTo(file, new File(destination + this.filePackage.replace(a.a(""), File.separator) + File.separator + Functions.reduceVariable(rule) + a.a("")));
    }
    else
    {
      // copy file to new location
      Functions.copyFileTo(file, new File(destination + this.filePackage.replace(a.a(""), File.separator) + File.separator + filePackage + a.a("") + Functions.reduceVariable(rule) + a.a("")));
    }
  }

  public List<String> getRulesNameList()
  {
    List<String> list = new ArrayList<String>();
    for (Iterator i = new ArrayList<String>(rules.keySet()).iterator(); i.hasNext();)
    {
      String name = (String) i.next();
      list.add(name);
    }
    return list;
  }
}
