// Stand-in for the platform's metadata cache (kd.bos.entity.EntityMetadataCache).
package kd.bos.entity;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entity) {
		return MainEntityType.get(entity);
	}
}
