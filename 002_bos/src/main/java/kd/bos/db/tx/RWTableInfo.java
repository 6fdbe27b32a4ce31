/*
 * Classifies a SQL statement as read, write or DDL from its first keyword and picks out the table
 * names it touches, using a lexer rather than a full parse. Results are cached per thread in an
 * LRU map keyed by the exact SQL text, so a repeated statement skips lexing. The cache size comes
 * from a system property read once at class load.
 */
package kd.bos.db.tx;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDExceptionKit;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.Token;
import kd.bos.xdb.util.LRUCacheMap;

public class RWTableInfo {
   private String mainTable;
   private Set<String> allTables = new HashSet();
   /**
    * Starts true, so anything not recognised as select or explain counts as a write.
    */
   private boolean writedSQL = true;
   private boolean isDDL = false;
   private static int sql_rwtable_cache_size = 1024;
   private static ThreadLocal<Map<String, RWTableInfo>> threadCacheMap;

   public String getMainTable() {
      return this.mainTable;
   }

   public Set<String> getAllTables() {
      return this.allTables;
   }

   /**
    * DDL always counts as a write, whatever writedSQL holds.
    */
   public boolean isWritedSQL() {
      return this.writedSQL || this.isDDL;
   }

   public static RWTableInfo parseRWTableInfo(String sql) {
      return threadCacheMap.get().computeIfAbsent(sql, (k) -> {
         try {
            RWTableInfo ret = new RWTableInfo();
            ret.writedSQL = true;
            Lexer lexer = new Lexer(sql, true);
            Token t = lexer.next();

            // Leading comments are skipped so that the first real keyword decides the command.
            while(t.type == Token.COMMENT || t.type == Token.LINE_COMMENT) {
               t = lexer.next();
            }

            String cmd = t.value.toLowerCase();
            switch (cmd) {
               case "select":
               case "explain":
                  ret.isDDL = false;
                  ret.writedSQL = false;
                  break;
               case "delete":
               case "insert":
               case "update":
                  ret.isDDL = false;
                  break;
               // Any other first keyword, such as with, is treated as DDL.
               default:
                  ret.isDDL = true;
            }

            switch (cmd) {
               case "delete":
                  // Stops at the first token that is not *: after from, the next token is the
                  // table, and otherwise the token itself is the table. DELETE FROM T_A gives t_a.
                  do {
                     t = lexer.next();
                     if (t.type == Token.IDENTIFIER && "from".equals(t.value.toLowerCase())) {
                        ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
                        ret.allTables.add(ret.mainTable);
                        return ret;
                     }

                     String tableName = t.getOrgValue().toLowerCase();
                     if (!"*".equals(tableName)) {
                        ret.mainTable = unwrapTableName(tableName);
                        ret.allTables.add(ret.mainTable);
                        return ret;
                     }
                  } while(t.type != Token.EOF);

                  return ret;
               case "select":
                  // Scans to the end of the statement. Each FROM overwrites mainTable, so the last
                  // one wins, and every FROM or JOIN target is added to allTables. "select a from
                  // t1 join t2" gives t1 and {t1, t2}.
                  do {
                     t = lexer.next();
                     if (t.type == Token.IDENTIFIER) {
                        String lv = t.value.toLowerCase();
                        if ("from".equals(lv)) {
                           ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
                           ret.allTables.add(ret.mainTable);
                        } else if ("join".equals(lv)) {
                           ret.allTables.add(unwrapTableName(lexer.next().getOrgValue().toLowerCase()));
                        }
                     }
                  } while(t.type != Token.EOF);

                  return ret;
               case "insert":
                  t = lexer.next();
                  // If into does not follow insert directly, no table is recorded.
                  if ("into".equals(t.value.toLowerCase())) {
                     ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
                     ret.allTables.add(ret.mainTable);
                  }
                  return ret;
               case "update":
                  ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
                  ret.allTables.add(ret.mainTable);
                  return ret;
               default:
                  return ret;
            }
         } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
         }
      });
   }

   private static String unwrapTableName(String tableName) {
      // A bracketed name loses its first and last characters and is trimmed, so [t_a] becomes t_a.
      if (tableName.charAt(0) == '[') {
         tableName = tableName.substring(1, tableName.length() - 1).trim();
      }

      return tableName;
   }

   static {
      String size = System.getProperty("xdb.sql.rwtable.cache.size");
      // Only an all-digit value replaces the default of 1024.
      if (size != null && size.matches("\\d+")) {
         sql_rwtable_cache_size = Integer.parseInt(size);
      }

      threadCacheMap = ThreadLocal.withInitial(() -> {
         return new LRUCacheMap(sql_rwtable_cache_size);
      });
   }
}
