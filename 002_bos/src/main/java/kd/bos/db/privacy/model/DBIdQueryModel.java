package kd.bos.db.privacy.model;

/**
 * 按ID查询单据敏感字段的查询模型
 * <p>
 * The query of a document's sensitive fields by the document's id.
 * The engine only hands it between the privacy services and reads nothing of it.
 */
public class DBIdQueryModel {
}
