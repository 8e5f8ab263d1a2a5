package wfr.sys.HTMLInterface;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

/** Classe responsável por determinar as pastas que serão utilizadas pelo upload de arquivos da aplicação. */
public class HTMLUpload implements Serializable
{
	private static final long			serialVersionUID	= 8637164593576419891L;
	private final Map<String, String>	folders				= Collections.synchronizedMap( new HashMap<>() );
	private WFRSystem					system;

	/** Construtor. */
	public HTMLUpload( WFRSystem system )
	{
		this.system = system;
	}

	/** Retorna o nome da pasta de upload associada a identificação. Caso esta não exista, será retornado a pasta padrão. */
	public String get( String idUpload )
	{
		String folder = null;
		if ( idUpload != null )
		{
			folder = folders.remove( idUpload );
		}
		if ( folder == null )
		{
			folder = WFRConfig.dir() + a.a("");
		}
		return folder;
	}

	/** Se a pasta for válida para o sistema em execução, será inserida no mapa de pastas válidas e sua chave nele gerada retornada.*/
	public String put( String folder )
	{
		String idUpload = null;
		if ( folder != null && folder.trim().length() > 0 && system.getSecurityProperties().uploadFolderAllowed( folder ) )
		{
			idUpload = new RandomGUID().toString();
			folders.put( idUpload, folder );
		}
		return idUpload;
	}
}
