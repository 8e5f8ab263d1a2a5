package wfr.com;

import wfr.exceptions.ExceptionMessage;

/**
 * Recebe o andamento da geração de código: mensagens e percentual concluído.
 */
public interface CodeGeneratorProgressInterface {

	void showProgressBar(ExceptionMessage msg, Object... args);

	void setMessage(ExceptionMessage msg, Object... args);

	void setPercent(int percent);

	void closeProgressBar();
}
