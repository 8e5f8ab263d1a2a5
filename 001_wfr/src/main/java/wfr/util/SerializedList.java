/*
 * Stores list elements on disk: each index is a subfolder named by the index padded to five
 * digits, holding one file named by the element's GUID that contains the serialized element. size
 * counts the folder's entries, and add and remove rename later subfolders to shift indices. get
 * deserializes on demand, caching the last index read. Elements must implement GUIDInterface,
 * since they are cast to it for file names and for indexOf.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SerializedList<E> implements List<E>, Serializable {

	private static final long serialVersionUID = 24543054048325854L;

	/**
	 * Served from the one-entry cache when index equals the last one read.
	 */
	public E get(int index) {
		return getFile(index);
	}

	public ListIterator<E> listIterator(int index) {
		return null;
	}

	/**
	 * -1 marks the cache empty; add and remove reset it so a shifted index is not served from the
	 * cache.
	 */
	private int lastIndex = -1;
	private E lastObject;

	private File folder;

	/**
	 * Creates the directory if absent, so size starts from whatever entries it already holds.
	 */
	public SerializedList(File folder) {
		this.folder = folder;
		if (!folder.exists())
			folder.mkdirs();
	}

	public boolean isEmpty() {
		return this.size() == 0;
	}

	public int lastIndexOf(Object o) {
		return -1;
	}

	public ListIterator<E> listIterator() {
		return null;
	}

	public boolean containsAll(Collection<?> c) {
		return false;
	}

	public E set(int index, E element) {
		return null;
	}

	/**
	 * Takes the first entry listed, relying on one file per index folder.
	 */
	private File getIndexFile(int index) {
		File indexFolder = getIndexFolder(index);
		File[] fileList = indexFolder.listFiles();
		if (fileList.length > 0) {
			return fileList[0];
		}
		return null;
	}

	/**
	 * Deletes the element file before its folder, since a directory is only removed when empty.
	 */
	private boolean removeFile(int index) {
		lastIndex = -1;
		File indexFile = getIndexFile(index);
		if (indexFile != null) {
			indexFile.delete();
		}
		File indexFolder = getIndexFolder(index);
		if (indexFolder != null) {
			indexFolder.delete();
			return true;
		}
		return false;
	}

	/**
	 * Only writes; shifting neighbours is left to add(int, E). On any failure the index folder is
	 * deleted and false returned.
	 */
	private boolean addFile(Object element, int index) {
		lastIndex = -1;
		try {
			File indexFolder = getIndexFolder(index);
			if (!indexFolder.exists()) {
				indexFolder.mkdirs();
			}

			File arquivo = new File(indexFolder.getAbsolutePath()
					+ File.separatorChar
					+ ((GUIDInterface) element).getGUID());
			FileOutputStream fos = new FileOutputStream(arquivo);
			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(fos);
				oos.writeObject(element);
			} finally {
				if (oos != null) {
					oos.close();
					oos = null;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Functions.deleteFolder(getIndexFolder(index));
			return false;
		}
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		return false;
	}

	public <T> T[] toArray(T[] a) {
		return null;
	}

	/**
	 * An absent element gives index -1, for which remove returns null, so the result is false.
	 */
	public boolean remove(Object o) {
		return remove(indexOf(o)) != null;
	}

	public boolean contains(Object o) {
		return indexOf(o) != -1;
	}

	public boolean removeAll(Collection<?> c) {
		return false;
	}

	public List<E> subList(int beginIndex, int endIndex) {
		return null;
	}

	public Object[] toArray() {
		return null;
	}

	public boolean retainAll(Collection<?> c) {
		return false;
	}

	/**
	 * lastIndex is updated before reading, so a failed or missing read caches null for that index
	 * until an add or remove resets it.
	 */
	private E getFile(int index) {
		if (index == lastIndex) {
			return lastObject;
		}
		lastIndex = index;
		FileInputStream fis = null;

		try {
			File indexFile = getIndexFile(index);
			if (indexFile != null) {
				fis = new FileInputStream(indexFile);
				ObjectInputStream ois = null;
				Object obj = null;
				try {
					ois = new ObjectInputStream(fis);
					obj = ois.readObject();
				} finally {
					if (ois != null) {
						ois.close();
						ois = null;
					}
					if (fis != null) {
						fis.close();
						fis = null;
					}
				}
				lastObject = (E) obj;
				return (E) obj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lastObject = null;
		return null;
	}

	/**
	 * E.g. 42 becomes 00042; padding keeps name order equal to numeric order up to 99999, which
	 * the sorts in add and remove depend on.
	 */
	private static String formatIndex(int index) {
		DecimalFormat formatter = new DecimalFormat();
		formatter.setGroupingSize(0);
		formatter.setMinimumIntegerDigits(5);
		return formatter.format(index);
	}

	public boolean addAll(Collection<? extends E> c) {
		return false;
	}

	public Iterator<E> iterator() {
		return null;
	}

	/**
	 * Removes from the end so no later folders need renaming.
	 */
	public void clear() {
		for (int i = this.size() - 1; i >= 0; i--) {
			this.remove(i);
		}
	}

	private File getIndexFolder(int index) {
		return new File(folder.getAbsolutePath() + File.separatorChar
				+ formatIndex(index));
	}

	/**
	 * Counts every entry in folder, so any stray file there counts as an element.
	 */
	public int size() {
		String[] content = folder.list();
		if (content != null)
			return content.length;
		return 0;
	}

	/**
	 * Renames from the highest index down so no target name is already taken; e.g. with three
	 * elements, add(1, x) moves 00002 to 00003 and 00001 to 00002, then writes x into 00001.
	 */
	public void add(int index, E element) {
		File filhos[] = folder.listFiles();
		Arrays.sort(filhos);

		for (int i = filhos.length - 1; i >= index; i--) {
			String novoNome = filhos[i].getParent() + File.separatorChar
					+ formatIndex(Integer.parseInt(filhos[i].getName()) + 1);
			File destino = new File(novoNome);
			filhos[i].renameTo(destino);
		}

		addFile(element, index);
	}

	/**
	 * Matches by GUID file name rather than equals, reading each index folder's listing in turn.
	 */
	public int indexOf(Object obj) {
		int size = size();
		for (int i = 0; i < size; i++) {
			File indexFile = getIndexFile(i);
			if (indexFile.getName().equals(((GUIDInterface) obj).getGUID())) {
				return i;
			}
		}
		return -1;
	}

	public boolean add(E element) {
		return addFile(element, size());
	}

	/**
	 * Reads the element before deleting so it can be returned; a negative index changes nothing
	 * and returns null. E.g. removing 1 of four moves 00002 to 00001 and 00003 to 00002; removing
	 * the last skips the loop.
	 */
	public E remove(int index) {
		E element = index >= 0 ? get(index) : null;
		if (index >= 0) {
			if (removeFile(index)) {
				lastIndex = -1;
				File filhos[] = folder.listFiles();
				Arrays.sort(filhos);
				if (index < this.size()) {
					for (int i = index; i < filhos.length; i++) {
						String novoNome = filhos[i].getParent()
								+ File.separatorChar
								+ formatIndex(Integer.parseInt(filhos[i]
										.getName()) - 1);
						File destino = new File(novoNome);
						filhos[i].renameTo(destino);
					}
				}
			}
		}
		return element;
	}
}
