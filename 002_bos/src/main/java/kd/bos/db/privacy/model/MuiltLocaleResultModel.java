package kd.bos.db.privacy.model;

/**
 * 多语言查询结果模型
 * <p>
 * The plain or cipher text of a field in one locale.
 * The engine only hands it between the privacy services and reads nothing of it.
 */
public class MuiltLocaleResultModel {
}
