package models;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A meta record, found by an int, a type and a name, with its own key/value pairs. The class keeps
 * all records in memory, shared by every thread.
 */
public class MetaInfo {

	/**
	 * Every record lives here under its keyOf key, e.g. (0, "JBPM_RUN_TASKS", "TASK_TOKEN") gives
	 * "0/JBPM_RUN_TASKS/TASK_TOKEN".
	 */
	private static final Map<String, MetaInfo> records = new ConcurrentHashMap<String, MetaInfo>();

	private final String key;
	private final Map<String, String> meta = Collections.synchronizedMap(new HashMap<String, String>());

	private MetaInfo(String _key) {
		key = _key;
	}

	private static String keyOf(int _id, String _type, String _name) {
		return _id + "/" + _type + "/" + _name;
	}

	/**
	 * The one record with that id, type and name, or null.
	 */
	public static MetaInfo findSingle(int _id, String _type, String _name) {
		return records.get(keyOf(_id, _type, _name));
	}

	/**
	 * Creates a record and keeps it, in place of any record of the same id, type and name.
	 */
	public static MetaInfo createMeta(int _id, String _type, String _name) {
		MetaInfo info = new MetaInfo(keyOf(_id, _type, _name));
		// A record replaced here stays usable, but its puts no longer reach findSingle.
		records.put(info.key, info);
		return info;
	}

	public void putMeta(String _key, String _value) {
		meta.put(_key, _value);
	}

	public String getMetaKey(String _key) {
		return meta.get(_key);
	}

	/**
	 * Removes this record, so it can no longer be found; a newer record of the same name stays.
	 */
	public void delete() {
		// Two-argument remove drops the entry only while it still maps to this instance.
		records.remove(key, this);
	}
}
