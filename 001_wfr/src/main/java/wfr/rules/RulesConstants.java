package wfr.rules;

/**
 * Constants shared by the rule compilers.
 */
public interface RulesConstants {
}
