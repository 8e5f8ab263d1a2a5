package wfr.com;

import java.util.List;

/**
 * Tarefa agendada lida da tabela de jobs do sistema: identificador, nome da
 * regra a executar e os parâmetros passados a ela.
 */
public class Job {
  private long id;
  private String ruleName;
  private List<String> parameters;

  public void setId(long id) {
    this.id = id;
  }

  public String getRuleName() {
    return ruleName;
  }

  public void setRuleName(String ruleName) {
    this.ruleName = ruleName;
  }

  public List<String> getParameters() {
    return parameters;
  }

  public void setParameters(List<String> parameters) {
    this.parameters = parameters;
  }
}
