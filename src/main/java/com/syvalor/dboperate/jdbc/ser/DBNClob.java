/*
 * Adds the NClob type to DBClob; content, reads and serialization are inherited unchanged.
 */
package com.syvalor.dboperate.jdbc.ser;

import java.sql.NClob;

public class DBNClob extends DBClob implements NClob {

  public DBNClob() {
    super();
  }

  public DBNClob(String content) {
    super(content);
  }

  public DBNClob(NClob nclob) {
    super(nclob);
  }

}
