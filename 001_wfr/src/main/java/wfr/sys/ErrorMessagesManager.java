/*
 * Keeps error texts under random GUID keys, so a caller can hand out the key and fetch the text
 * once: get removes the entry, and a second lookup for the same key returns null. put ignores
 * blank messages and returns an empty string instead of a key.
 */
package wfr.sys;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import wfr.util.RandomGUID;

/**
 * Stores error messages under generated keys; a message is removed when it is read.
 */
public class ErrorMessagesManager implements Serializable {

  private static final long serialVersionUID = 3137145695061537848L;

  private Map<String, String> errorMessages;

  public ErrorMessagesManager() {
    errorMessages = Collections.synchronizedMap(new HashMap<String, String>());
  }

  public synchronized String put(String error) {
    if (error == null || error.trim().length() == 0) {
      return "";
    } else {
      String guid = RandomGUID.newGUID();
      errorMessages.put(guid, error);
      return guid;
    }
  }

  public synchronized String get(String guid) {
    // A null guid gives an empty string, while an unknown or already read guid gives null.
    return (guid == null) ? "" : errorMessages.remove(guid);
  }

}
