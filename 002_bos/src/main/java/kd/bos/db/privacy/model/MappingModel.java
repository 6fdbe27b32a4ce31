package kd.bos.db.privacy.model;

/**
 * 敏感字段映射信息模型
 * <p>
 * A row of the mapping metadata (info_mapping) of a sensitive field.
 * The engine only hands it between the privacy services and reads nothing of it.
 */
public class MappingModel {
}
