/*
 * Holds shared string constants for desensitizing strategies, operation types and client
 * terminals, plus two ErrorCode instances built by one private factory.
 */
package kd.bos.db.privacy;

import kd.bos.exception.ErrorCode;

/**
 * 敏感数据模块常量
 *
 */
public class PrivacyDataConstant {
    /**
     * 脱敏策略明文
     */
    public static final String STRATEGY_PLAINTEXT = "PLAINTEXT";
    /**
     * 脱敏策略脱敏
     */
    public static final String STRATEGY_DESENSITIZE = "DESENSITIZE";
    /**
     * 点击查看脱敏
     */
    public static final String STRATEGY_CLICK_VIEW = "CLICKVIEW";
    /**
     * 操作类型列表查询
     */
    public static final String OPERATETYPE_LIST = "LIST";
    /**
     * 操作类型单据查询
     */
    public static final String OPERATETYPE_FORM = "FORM";
    /**
     * 操作类型 单据打印
     */
    public static final String OPERATETYPE_PRINT = "PRINT";
    /**
     * 操作类型 导出Excel
     */
    public static final String OPERATETYPE_EXPORT = "EXPORT";
    /**
     * 操作类型 调用Api
     */
    public static final String OPERATETYPE_API = "API";
    /**
     * 手机端
     */
    public static final String TERMINAL_MOBILE = "MOBILE";
    /**
     * PC端
     */
    public static final String TERMINAL_PC = "PC";

    /**
     * 错误码 THROW_EXCEPTION
     */
    public static final ErrorCode ERRORCODE = privacyErr("error", "%s");
    /**
     * 提示码 THROW_SHOWMESSAGE
     */
    public static final ErrorCode WARNCODE = privacyErr("warn", "%s");

    /**
     * Prefixes the suffix with "bos.privacy.". For example, ERRORCODE gets the code
     * "bos.privacy.error". The message template is a bare "%s", so callers supply the whole
     * message text as its single argument.
     */
    private static final ErrorCode privacyErr(String errorCode, String message) {
        return new ErrorCode("bos.privacy." + errorCode, message);
    }
}
