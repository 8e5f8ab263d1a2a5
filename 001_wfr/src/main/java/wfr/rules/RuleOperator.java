package wfr.rules;

/**
 * Operador SQL usado pelo compilador de regras ao transcrever funções SQL:
 * o operador é escrito entre os operandos.
 */
public class RuleOperator
{
	protected String operator;

	public RuleOperator(String operator)
	{
		this.operator = operator;
	}

	/**
	 * Indica se o operador é escrito como função (nome seguido dos parâmetros)
	 */
	public boolean isFunction()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return operator;
	}
}
