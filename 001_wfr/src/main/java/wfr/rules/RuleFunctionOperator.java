package wfr.rules;

/**
 * Operador SQL escrito como função: o nome vem antes dos parâmetros.
 */
public class RuleFunctionOperator extends RuleOperator
{
	public RuleFunctionOperator(String operator)
	{
		super(operator);
	}

	@Override
	public boolean isFunction()
	{
		return true;
	}
}
