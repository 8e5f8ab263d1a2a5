/*
 * ArrayList whose indexOf, and therefore remove(Object), compares String arguments with
 * equalsIgnoreCase against each element's toString, skipping null elements.
 */
package wfr.util;

import java.util.ArrayList;

public class ArrayListCI<E> extends ArrayList<E>{

	private static final long serialVersionUID = -5460233009308124277L;
	
	/**
	 * Non-String arguments use the normal equals-based search.
	 */
	public int indexOf(Object o)
	{
		if(o instanceof String)
		{
			Object element;
			for(int i=0;i < this.size();i++)
			{
				if((element = this.get(i))!=null)
					if(((String) o).equalsIgnoreCase(element.toString()))
						return i;
			}
			return -1;
		}
		else return super.indexOf(o);
	}
	
	/**
	 * Removes only the first case-insensitive match.
	 */
	public boolean remove(Object o)
	{
		int index;
		if((index = this.indexOf(o)) >= 0)
			return super.remove(index) != null;
		else return false;
	}
	
}
