package kd.bos.audit.sql;

import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Audits SQL that writes its values into the text (string literals) instead of passing them as parameters.
 */
public class ForbidHardSQL {
    private static final Log log = LogFactory.getLog(ForbidHardSQL.class);
    private static final Pattern STRING_LITERAL = Pattern.compile("'[^']*'");

    public static void audit(String sql) {
        if (sql != null && STRING_LITERAL.matcher(sql).find()) {
            log.warn("SQL with values in its text, use parameters: {}", sql);
        }
    }
}
