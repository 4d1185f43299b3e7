// Stand-in for the host platform: the entity metadata the host registered.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

/**
 * Lookups see only what register stored, and ignore the category argument.
 */
public class MetadataDao {

	private static final Map<String, String> IDS = new HashMap<>();
	private static final Map<String, AbstractMetadata> METADATA = new HashMap<>();

	public static void register(String number, String id, String bizappId) {
		IDS.put(number, id);
		METADATA.put(id, new AbstractMetadata(bizappId) {
		});
	}

	public static String getIdByNumber(String number, MetaCategory category) {
		return IDS.get(number);
	}

	public static AbstractMetadata readMeta(String id, MetaCategory category) {
		return METADATA.get(id);
	}
}
