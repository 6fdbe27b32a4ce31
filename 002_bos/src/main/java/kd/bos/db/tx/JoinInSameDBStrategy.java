/*
 * Three join strategies, each carrying a description looked up from the bos-dbengine resource
 * bundle with a built-in default text, and read through getDesc.
 */
package kd.bos.db.tx;

import kd.bos.bundle.Resources;

public enum JoinInSameDBStrategy {
   join_rw_first(Resources.get("bos-dbengine", "JoinInSameDBStrategy_0", "优先在读写库中join", new Object[0])),
   join_r_first(Resources.get("bos-dbengine", "JoinInSameDBStrategy_1", "优先在只写库中join", new Object[0])),
   no_join(Resources.get("bos-dbengine", "JoinInSameDBStrategy_2", "不join", new Object[0]));

   private String desc;

   private JoinInSameDBStrategy(String desc) {
      this.desc = desc;
   }

   public String getDesc() {
      return this.desc;
   }
}
