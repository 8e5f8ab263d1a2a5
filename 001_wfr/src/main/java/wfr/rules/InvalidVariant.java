package wfr.rules;

/**
 * Variant que indica que um método de referência terminou sem retornar valor;
 * o código gerado das regras o distingue de um retorno válido.
 */
public class InvalidVariant extends Variant
{
}
