package wfr.rules;

import wfr.util.Functions;

/**
 * Class that exposes some functions of {@link Functions} for
 * use in the Java rules.
 * @see Functions#reduceVariable(java.lang.String)
 * 
 */
public class RulesFunctions
{
    /**
     * Calls {@link Functions#reduceVariable(java.lang.String, boolean) } to reduce
     * the variable name.
     * 
     * @param showStack The show stack flag passed to the reduction.
     * @param nomeVar The name of variable to be reduced.
     * @return The reduced name of variable.
     */
    public static String reduceVariable(String nomeVar, boolean showStack)
    {
        return Functions.reduceVariable(nomeVar, showStack);
    }
    /**
     * Calls {@link Functions#translateAcentos(java.lang.String)} to replace the characters with accents 
     * according to the mapped characters.  
     * @param word The string to be processed and replaced.
     * @return The word with the replaced caracteres.
     */
    public static String translateAcentos(String word)
    {
      return Functions.translateAcentos(word);
    }
    /**
     * Calls {@link Functions#reduceVariable(java.lang.String)} to reduce
     * the variable name.
     * @param nomeVar The name of variable to be reduced.
     * @return The reduced name of variable.
     * @see #reduceVariable(java.lang.String, boolean)
     */
    public static String reduceVariable(String nomeVar)
    {
        return Functions.reduceVariable(nomeVar);
    }
}
