/*
 * Holds named binary values either in memory, wrapped in Bytes, or as a file name relative to
 * WFRConfig.filesDir(), and moves them between that map, disk files and JDBC result sets. setBytes
 * picks the storage mode from its binary flag, or from WFRData.isBinary for a result-set column.
 * In file mode the content goes to a new file made by generateFile, and only its name is kept.
 * getBytes reads values back and loads file contents from disk, while getObject returns the stored
 * form. rollBack removes an entry and can delete its file.
 */
package wfr.sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.HashMap;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

/**
 * ѕредставл€ет массив BLOB данных и умеет выполн€ть сохранение/чтени€ на/из файлового хранилища
 * при необходимости
 */
public class BinaryData implements Serializable {

    private static final long serialVersionUID = -2754695841279692639L;

    /**
     * Each key maps to a Bytes wrapper (in-memory mode) or to a String file name (file mode); a
     * key can also map to null, which existsBytes still reports as present.
     */
    private HashMap<String, Object> bts = new HashMap<>();

    public void removeBytes(String key) {
        bts.remove(key);
    }

    /**
     * Returns the wrapped bytes for in-memory entries; otherwise reads the whole named file into a
     * buffer sized by available(), and gives null for an unknown key, a missing file or any read
     * error.
     */
    public byte[] getBytes(String key) {
        Object value = null;

        if ((value = bts.get(key)) != null) {
            if (value instanceof Bytes) {
                return ((Bytes) value).getBytes();
            } else {
                // Stored names are relative, so the path is rebuilt from the configured files
                // directory on every read.
                File file = new File(WFRConfig.filesDir() + File.separator + value.toString());
                if (file.exists()) {
                    try {
                        InputStream inp = new FileInputStream(file);
                        byte[] buffer = new byte[inp.available()];
                        inp.read(buffer);
                        inp.close();
                        return buffer;
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    public boolean existsBytes(String key) {
        return bts.containsKey(key);
    }

    /**
     * A String value is stored as a file name as it is, and no file is written. Null, byte[] or
     * File input is turned into bytes, and other types give null bytes. Binary mode wraps the
     * bytes in Bytes, even when they are null. File mode writes them to a new file and stores its
     * name, or stores null when there were no bytes, as with a File that does not exist.
     */
    public void setBytes(String key, Object value, boolean binary) throws Exception {
        String ext = "";

        if (value instanceof String) {
            bts.put(key, value);
        } else {
            byte[] buff = null;

            if (value == null) {
                buff = null;
            } else if (value instanceof byte[]) {
                buff = (byte[]) value;
            } else if (value instanceof File) {

                // The extension is taken before the existence check, so a generated file keeps the
                // source file's extension.
                ext = Functions.getFileExtension((File) value);

                if (((File) value).exists()) {
                    InputStream inp = new FileInputStream((File) value);
                    buff = new byte[inp.available()];
                    inp.read(buff);
                    inp.close();
                }
            }

            if (binary) {
                bts.put(key, new Bytes(buff));
            } else {
                String fileName = null;
                if (buff != null) {
                    fileName = generateFile(buff, ext);
                }

                bts.put(key, fileName);
            }
        }
    }

    /**
     * Never touches disk: file-mode entries come back as their file name String and in-memory
     * entries as byte[], so the returned type shows the mode.
     */
    public Object getObject(String key) {
        Object value = null;

        if ((value = bts.get(key)) != null) {
            if (value instanceof Bytes) {
                return ((Bytes) value).getBytes();
            } else {
                return value;
            }
        } else {
            return null;
        }
    }

    /**
     * Same as generateFile, but returns the full path instead of the relative name that bts keeps.
     */
    public static String generateFullFile(byte[] data, String extension) throws Exception {
        return WFRConfig.filesDir() + File.separator + generateFile(data, extension);
    }

    /**
     * Binary columns keep their bytes in memory; other columns are read as a string and stored as
     * a file name without writing any file.
     */
    public void setBytesFromResultSet(String key, ResultSet rs, String field) throws Exception {
        if (WFRData.isBinary(rs, field)) {
            setBytes(key, rs.getBytes(field), true);
        } else {
            setBytes(key, rs.getString(field), false);
        }
    }

    /**
     * Reverses setBytesFromResultSet: a byte[] goes through updateBytes, a file name through
     * updateString, and an absent or null entry through updateNull.
     */
    public void updateResultSet(String key, ResultSet rs, String field) throws Exception {
        Object value = null;

        if ((value = getObject(key)) == null) {
            rs.updateNull(field);
        } else {
            if (value instanceof byte[]) {
                rs.updateBytes(field, (byte[]) value);
            } else {
                rs.updateString(field, value.toString());
            }
        }
    }

    public void setBytes(String key, Object value, ResultSet rs, String field) throws Exception {
        setBytes(key, value, WFRData.isBinary(rs, field));
    }

    /**
     * Only file-mode entries (String values) have a file to delete; the key is removed from the
     * map whether or not removeFile is set.
     */
    public void rollBack(String key, boolean removeFile) throws Exception {
        Object value = getObject(key);

        if (removeFile) {
            if (value instanceof String) {
                new File(WFRConfig.filesDir() + File.separator + value.toString()).delete();
            }
        }

        removeBytes(key);
    }

    public void rollBack(String key) throws Exception {
        rollBack(key, true);
    }

    /**
     * Saves data to disk file
     */
    public static String generateFile(byte[] data, String extension) throws Exception {
        // Null data becomes an empty array, so an empty file is still written and named.
        if (data == null) {
            data = new byte[0];
        }

        // The name joins a random GUID with the MD5 of the content and is upper-cased before the
        // extension is appended, so the extension keeps its case.
        String newFile = new RandomGUID().toString() + a.a("") + Functions.MD5AsString(data);
        newFile = newFile.toUpperCase() + (extension.length() > 0 ? (a.a("") + extension) : "");

        File file = new File(WFRConfig.filesDir() + File.separator + newFile);
        Functions.saveBytesToFile(data, file);
        return newFile;
    }

}
